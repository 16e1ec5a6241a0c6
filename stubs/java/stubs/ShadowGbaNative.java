package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.galdera.GbaNative;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's front-end calls: not the engine. It records what the app hands
 * the engine, one line a call, and keeps the completed RetroAchievements requests in arrival order.
 */
@Implements(value = GbaNative.class, isInAndroidSdk = false)
public class ShadowGbaNative {
    private static final List<String> received = new ArrayList<>();
    private static final LinkedBlockingQueue<String> completions = new LinkedBlockingQueue<>();

    static synchronized void record(String call) {
        received.add(call);
    }

    /** Every call the engine received so far, one line each. */
    public static synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** The next "id status body" that reached completeRaHttp, or null after the timeout. */
    public static String nextCompletion(long timeoutMs) throws InterruptedException {
        return completions.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Forgets the records, for the next test. */
    public static synchronized void reset() {
        received.clear();
        completions.clear();
    }

    @Implementation
    protected static void completeRaHttp(long requestId, int statusCode, String payload) {
        record("completeRaHttp " + requestId + " " + statusCode);
        // Only queues the completion as text for nextCompletion; nothing reaches the engine.
        completions.add(requestId + " " + statusCode + " " + payload);
    }

    @Implementation
    protected static void setRetroAchievementsSession(String username, String token, boolean hardcore) {
        record("setRetroAchievementsSession " + username + " " + token + " " + hardcore);
    }

    @Implementation
    protected static void setDisplayDpi(float xDpi, float yDpi) {
        record("setDisplayDpi " + xDpi + " " + yDpi);
    }

    @Implementation
    protected static void setSafeInsets(int left, int top, int right, int bottom) {
        record("setSafeInsets " + left + " " + top + " " + right + " " + bottom);
    }
}
