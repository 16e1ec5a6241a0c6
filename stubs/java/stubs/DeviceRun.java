package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.galdera.GbaGameActivity;
import org.galdera.Legacy1RaHttp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralvavia.legacygoku1.thor.Legacy1DashboardView;
import org.ralvavia.legacygoku1.thor.Legacy1SecondScreenProvider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device: not a phone. It starts the app as Android does (the provider at process
 * start, a 1080x1240 second display, the launcher activity), runs the main looper, applies the taps
 * of legacy1.taps ("x,y;x,y" in second-display pixels), optionally plays the engine's part against
 * the RetroAchievements stand-in (legacy1.ra=true), saves target/second-screen.png and
 * target/game-screen.png and prints what the engine stand-in received. Run it with
 * mvn -q test -Dtest=DeviceRun; the plain test command does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRun {

    /** Process start: Android creates the manifest's providers before any activity. */
    public static void startProcess() {
        Robolectric.buildContentProvider(Legacy1SecondScreenProvider.class).create();
    }

    public static ActivityController<GbaGameActivity> launch(Intent intent) {
        ActivityController<GbaGameActivity> game =
                Robolectric.buildActivity(GbaGameActivity.class, intent).setup();
        idle(300);
        return game;
    }

    /** Runs the main looper, then draws a frame of the dashboard, as the display would. */
    public static void idle(long millis) {
        // idleFor moves Robolectric's simulated clock and runs whatever falls due. Unlike on a
        // device, no real time passes, so worker threads get none of this time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Dialog presentation = ShadowDialog.getLatestDialog();
        if (presentation != null && presentation.isShowing()) {
            View screen = presentation.getWindow().getDecorView();
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** The dashboard in the showing Presentation, its touch sound loaded as the device would. */
    public static Legacy1DashboardView dashboard() {
        Dialog presentation = ShadowDialog.getLatestDialog();
        if (presentation == null || !presentation.isShowing()) {
            return null;
        }
        ViewGroup content = presentation.findViewById(android.R.id.content);
        Legacy1DashboardView view = (Legacy1DashboardView) content.getChildAt(0);
        Object sounds = ReflectionHelpers.getField(view, "sounds");
        int touch = view.getResources().getIdentifier("legacy1_touch", "raw", view.getContext().getPackageName());
        ShadowSoundPool pool = shadowOf((android.media.SoundPool) sounds);
        // The touch sound is marked as loaded by hand, because Robolectric's SoundPool never
        // reports a load as finished on its own, unlike a device.
        pool.notifyResourceLoaded(touch, true);
        return view;
    }

    /** A finger down and up at view pixel (x, y), then half a second of looper time. */
    public static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle(500);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One pointer at a fixed spot, with no MOVE events and the same uptime for DOWN and UP, so
        // the tap has zero duration, unlike a real finger.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void save(View view, String name) throws Exception {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        File file = new File("target", name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Saved " + file.getAbsolutePath() + " (" + view.getWidth() + "x" + view.getHeight() + ")");
    }

    @Test
    public void run() throws Exception {
        startProcess();
        ShadowDisplayManager.addDisplay("w1080dp-h1240dp-mdpi");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String user = System.getProperty("legacy1.raUser", "");
        String token = System.getProperty("legacy1.raToken", "");
        if (!user.isEmpty() && !token.isEmpty()) {
            intent.putExtra(GbaGameActivity.EXTRA_RA_USER, user).putExtra(GbaGameActivity.EXTRA_RA_TOKEN, token);
        }
        Activity game = launch(intent).get();
        Legacy1DashboardView screen = dashboard();
        if (screen == null) {
            throw new AssertionError("No dashboard on the second display");
        }
        for (String tap : System.getProperty("legacy1.taps", "").split(";")) {
            if (!tap.isBlank()) {
                String[] xy = tap.trim().split(",");
                tap(screen.getRootView(), Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            }
        }
        if (Boolean.getBoolean("legacy1.ra")) {
            try (RaServerStandIn server = new RaServerStandIn()) {
                Legacy1RaHttp.request(1, server.url("retroachievements.org", "/dorequest.php"),
                        "r=login2&u=" + user + "&t=" + token, null);
                System.out.println("Engine completion: " + ShadowGbaNative.nextCompletion(15_000));
                Legacy1RaHttp.achievementUnlocked("First steps", "Leave the house for the first time", 5,
                        server.url("media.retroachievements.org", "/Badge/250336.png"));
                // The badge downloads on a worker thread while the looper runs for two seconds.
                for (int i = 0; i < 20; i++) {
                    Thread.sleep(100);
                    idle(100);
                }
                idle(400);
            }
        }
        save(screen.getRootView(), "second-screen.png");
        save(game.getWindow().getDecorView(), "game-screen.png");
        System.out.println("Engine received:");
        ShadowGbaNative.received().forEach(call -> System.out.println("  " + call));
    }
}
