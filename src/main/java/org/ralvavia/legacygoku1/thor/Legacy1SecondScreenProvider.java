/*
 * Keeps a full-screen dashboard presentation on a second display while an activity of the app is
 * in the foreground. onCreate registers the provider for activity lifecycle and display events.
 * Each resume and each display event posts ensureVisible to the main looper, which picks a target
 * display and shows, keeps or replaces the presentation. Pausing or destroying the tracked
 * activity dismisses it. The fields foreground, bottom and bottomId are the shared state between
 * these paths.
 */
package org.ralvavia.legacygoku1.thor;

import android.app.Activity;
import android.app.Application;
import android.app.Presentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public final class Legacy1SecondScreenProvider extends ContentProvider
        implements Application.ActivityLifecycleCallbacks, DisplayManager.DisplayListener {

    private static final String TAG = "LEGACY1_DUAL";

    /**
     * Display events are delivered on this handler, and ensureVisible is posted to it, so
     * presentation work runs on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private DisplayManager displayManager;
    private Activity foreground;
    private BottomPresentation bottom;
    /**
     * -1 means no presentation is showing; otherwise it is compared with the chosen display to
     * avoid recreating the presentation.
     */
    private int bottomId = -1;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // Returns true even on this path, leaving displayManager null, so findBottomDisplay
        // returns null and ensureVisible only dismisses.
        if (context == null || !(context.getApplicationContext() instanceof Application)) {
            Log.w(TAG, "Application no disponible");
            return true;
        }

        Application application = (Application) context.getApplicationContext();
        displayManager = (DisplayManager) application.getSystemService(Context.DISPLAY_SERVICE);

        if (displayManager != null) {
            displayManager.registerDisplayListener(this, main);
        }

        application.registerActivityLifecycleCallbacks(this);
        Log.i(TAG, "Soporte de pantalla inferior registrado");
        return true;
    }

    /**
     * Scores each display other than the activity's that is not off: 1 by default, 100 for exactly
     * 1080x1240 in either orientation. Strict > keeps the first of equal scores. Example: display
     * 0 holds the activity, display 1 is 1920x1080 (score 1) and display 2 is 1240x1080 (score
     * 100), so display 2 wins. Returns null when no other usable display exists.
     */
    private Display findBottomDisplay(Activity activity) {
        if (displayManager == null) {
            return null;
        }

        int activityDisplayId = activity.getWindowManager().getDefaultDisplay().getDisplayId();
        Display best = null;
        int bestScore = -1;

        for (Display display : displayManager.getDisplays()) {
            if (display.getDisplayId() == activityDisplayId) {
                continue;
            }

            /* Evitar pantallas apagadas. */
            int state = display.getState();
            if (state == Display.STATE_OFF) {
                continue;
            }

            Point size = new Point();
            display.getRealSize(size);

            int shortSide = Math.min(size.x, size.y);
            int longSide = Math.max(size.x, size.y);
            int score = 1;

            /* Se prefiere una pantalla de 1080x1240. */
            if (shortSide == 1080 && longSide == 1240) {
                score = 100;
            }

            if (score > bestScore) {
                bestScore = score;
                best = display;
            }
        }

        return best;
    }

    private void ensureVisible() {
        Activity activity = foreground;

        // A finishing or destroyed activity cannot host a new Presentation window, so nothing is
        // shown for it.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        Display display = findBottomDisplay(activity);

        if (display == null) {
            dismissBottom();
            Log.i(TAG, "Pantalla secundaria no detectada todavia");
            return;
        }

        // Repeated onDisplayChanged events land here and leave a showing presentation on the same
        // display untouched.
        if (bottom != null && bottom.isShowing() && bottomId == display.getDisplayId()) {
            return;
        }

        // Clears any old presentation first so at most one exists, for example when the best
        // display has changed.
        dismissBottom();

        try {
            bottom = new BottomPresentation(activity, display);
            bottom.show();
            bottomId = display.getDisplayId();
            Log.i(TAG, "Pantalla inferior activa, display=" + bottomId);
        } catch (RuntimeException error) {
            Log.e(TAG, "No se pudo abrir la pantalla inferior", error);
            dismissBottom();
        }
    }

    /**
     * Safe to call repeatedly; exceptions from dismiss are swallowed, and bottomId is reset even
     * when nothing was showing.
     */
    private void dismissBottom() {
        if (bottom != null) {
            try {
                bottom.dismiss();
            } catch (RuntimeException ignored) {
            }
            bottom = null;
        }

        bottomId = -1;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        foreground = activity;

        // Posted rather than called directly, so the display check runs after the resume callback
        // returns.
        main.post(this::ensureVisible);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Compares identity so a late pause of an older activity does not clear a newer foreground
        // one.
        if (foreground == activity) {
            foreground = null;
            dismissBottom();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (foreground == activity) {
            foreground = null;
            dismissBottom();
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
        main.post(this::ensureVisible);
    }

    @Override
    public void onDisplayChanged(int displayId) {
        main.post(this::ensureVisible);
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        // Rescans instead of checking displayId: if the shown display vanished, another is chosen
        // or the presentation is dismissed.
        main.post(this::ensureVisible);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * The data methods return null or 0; the class works only through onCreate and its callbacks.
     */
    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs) {
        return 0;
    }

    private static final class BottomPresentation extends Presentation {
        BottomPresentation(Context context, Display display) {
            super(context, display);

            // Back or outside touches cannot close the presentation; only dismissBottom does.
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Window window = getWindow();

            if (window != null) {
                window.setBackgroundDrawable(
                        new ColorDrawable(Color.rgb(5, 9, 20)));

                // NOT_FOCUSABLE keeps key input with the activity on the main display, and the
                // screen stays on while it shows.
                window.addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                window.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                View decor = window.getDecorView();
                // Hides the status and navigation bars; sticky immersive mode brings them back
                // only briefly after a swipe.
                decor.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }

            setContentView(new Legacy1DashboardView(getContext()));
        }
    }
}
