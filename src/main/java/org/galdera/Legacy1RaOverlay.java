/*
 * Shows achievement unlocks as animated cards at the top of the game activity, one at a time. show
 * posts to the UI thread and appends an Entry to the queue. It starts showNext only when no card
 * is up. showNext builds a card, fades it in and starts the badge download on a single background
 * thread. After 5000 ms it fades the card out, removes it and calls itself for the next entry.
 * attach must register the activity first, because show does nothing while no activity is held.
 */
package org.galdera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Legacy1RaOverlay {
    private static final ArrayDeque<Entry> queue = new ArrayDeque<>();
    private static final ExecutorService images = Executors.newSingleThreadExecutor();
    /**
     * Held weakly so that a finished activity is not kept alive by this class; volatile because
     * show reads it on the caller's thread before posting.
     */
    private static volatile WeakReference<GbaGameActivity> current = new WeakReference<>(null);
    /**
     * True while a card is up, so new entries wait in the queue instead of stacking cards on top
     * of each other.
     */
    private static boolean showing;

    private Legacy1RaOverlay() {
    }

    /**
     * Switching to a new activity also drops any pending entries and clears the flag, so the new
     * screen starts with an empty queue.
     */
    public static void attach(GbaGameActivity activity) {
        current = new WeakReference<>(activity);
        queue.clear();
        showing = false;
    }

    public static void show(String title, String description, int points, String badgeUrl) {
        GbaGameActivity activity = current.get();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // attach may have replaced the activity between posting and running, so the check is
            // repeated on the UI thread before anything is queued.
            if (current.get() != activity || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            queue.addLast(new Entry(title, description, points, badgeUrl));
            if (!showing) {
                showNext(activity);
            }
        });
    }

    /**
     * Converts density-independent units to pixels; at density 2.0, dp(16) gives 32 px.
     */
    private static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static TextView text(Activity activity, String value, int sizeSp, int color,
            boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    private static void showNext(GbaGameActivity activity) {
        // The chain of a replaced activity stops here, and later show calls on the new activity
        // start it again.
        if (current.get() != activity) {
            return;
        }
        Entry entry = queue.pollFirst();
        if (entry == null) {
            showing = false;
            return;
        }
        showing = true;

        FrameLayout root = activity.findViewById(android.R.id.content);
        // Without a content root the polled entry is dropped and the flag is cleared, so a later
        // show can start the chain again.
        if (root == null) {
            showing = false;
            return;
        }

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(activity, 16), dp(activity, 13), dp(activity, 16), dp(activity, 13));
        card.setClickable(false);
        card.setFocusable(false);

        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(Color.rgb(22, 27, 41));
        cardBackground.setCornerRadius(dp(activity, 17));
        cardBackground.setStroke(dp(activity, 2), 0xffffc44a);
        card.setBackground(cardBackground);
        card.setElevation(dp(activity, 12));

        ImageView badge = new ImageView(activity);
        badge.setScaleType(ImageView.ScaleType.FIT_CENTER);
        badge.setImageResource(android.R.drawable.btn_star_big_on);
        LinearLayout.LayoutParams badgeLayout = new LinearLayout.LayoutParams(
                dp(activity, 64), dp(activity, 64));
        badgeLayout.rightMargin = dp(activity, 13);
        card.addView(badge, badgeLayout);

        LinearLayout textColumn = new LinearLayout(activity);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.addView(text(activity, "★ LOGRO CONSEGUIDO · SOFTCORE",
                11, 0xffffc44a, true));
        TextView titleView = text(activity, entry.title, 17, Color.WHITE, true);
        titleView.setMaxLines(2);
        textColumn.addView(titleView);
        if (!entry.description.isEmpty()) {
            TextView description = text(activity, entry.description, 12, 0xffcfd6e3, false);
            description.setMaxLines(2);
            textColumn.addView(description);
        }
        textColumn.addView(text(activity, "+" + entry.points + " puntos",
                13, 0xffffc44a, true));
        card.addView(textColumn, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Screen width minus a 20dp margin on each side, kept between 240dp and 470dp; at density
        // 1, a 360 px screen gives 320 px and a 1080 px screen is capped at 470 px.
        int cardWidth = Math.min(dp(activity, 470),
                Math.max(dp(activity, 240), screenWidth - dp(activity, 40)));
        FrameLayout.LayoutParams cardLayout = new FrameLayout.LayoutParams(
                cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        cardLayout.topMargin = dp(activity, 25);
        root.addView(card, cardLayout);
        card.setAlpha(0f);
        // The card starts 35dp higher and invisible, then slides down while fading in over 300 ms.
        card.setTranslationY(-dp(activity, 35));
        card.animate().alpha(1f).translationY(0f).setDuration(300).start();
        loadBadge(activity, entry.badgeUrl, badge, card);

        // The card stays fully visible for 5 s before a 300 ms fade-out. Removing it first and
        // only then calling showNext keeps cards strictly one after another.
        card.postDelayed(() -> card.animate().alpha(0f)
                .translationY(-dp(activity, 25))
                .setDuration(300)
                .withEndAction(() -> {
                    root.removeView(card);
                    if (current.get() == activity) {
                        showNext(activity);
                    }
                })
                .start(), 5000);
    }

    private static void loadBadge(
            GbaGameActivity activity,
            String spec,
            ImageView badge,
            LinearLayout card
    ) {
        // An empty spec, which is also what Entry stores for a null URL, keeps the built-in star
        // icon.
        if (spec.isEmpty()) {
            return;
        }
        // The single thread runs badge downloads one at a time, off the UI thread.
        images.execute(() -> {
            HttpURLConnection connection = null;
            Bitmap bitmap = null;
            try {
                URL url = new URL(spec);
                String host = url.getHost().toLowerCase(Locale.ROOT);
                if (!"https".equalsIgnoreCase(url.getProtocol())
                        || (!host.equals("retroachievements.org")
                            && !host.endsWith(".retroachievements.org"))) {
                    // A URL on any other host or scheme just leaves the star; connection is still
                    // null, so the finally block skips disconnect.
                    return;
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(5_000);
                connection.setInstanceFollowRedirects(false);
                try (InputStream input = connection.getInputStream();
                        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int total = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        // Reject oversized payloads.
                        if (total > 512 * 1024) {
                            // Past 512 KiB the lambda returns with no bitmap, so the star stays.
                            return;
                        }
                        output.write(buffer, 0, read);
                    }
                    byte[] data = output.toByteArray();
                    // decodeByteArray yields null for data it cannot decode, and the star then
                    // stays.
                    bitmap = BitmapFactory.decodeByteArray(
                            data, 0, data.length);
                }
            } catch (Exception ignored) {
                // Keep whatever was decoded before the failure.
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (bitmap != null) {
                Bitmap downloaded = bitmap;
                activity.runOnUiThread(() -> {
                    // By now the card may have faded out and been removed, or another activity may
                    // be attached, so the bitmap is only applied to a card still on screen.
                    if (card.getParent() != null && current.get() == activity) {
                        badge.setImageBitmap(downloaded);
                    }
                });
            }
        });
    }

    /**
     * One queued notice, with null inputs replaced so the card code never sees null strings.
     */
    private static final class Entry {
        final String title;
        final String description;
        final int points;
        final String badgeUrl;

        Entry(String title, String description, int points, String badgeUrl) {
            // A null title becomes "Logro". An empty description hides the description line, and
            // an empty badge URL skips the download.
            this.title = title == null ? "Logro" : title;
            this.description = description == null ? "" : description;
            this.points = points;
            this.badgeUrl = badgeUrl == null ? "" : badgeUrl;
        }
    }
}
