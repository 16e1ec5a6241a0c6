/*
 * The static block loads the native library when the class is first initialised, before onCreate
 * makes any GbaNative call. onCreate sends the DPI, then opens a session only when both extras
 * exist. It also registers a listener that sends the cutout insets again on every inset dispatch.
 */
package org.galdera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;

/**
 * Starts the game. The picture is the engine's; this activity only hands the engine the screen's
 * density, the safe insets and, when the launch carries one, the RetroAchievements session.
 */
public final class GbaGameActivity extends Activity {
    public static final String EXTRA_RA_USER = "ra_user";
    public static final String EXTRA_RA_TOKEN = "ra_token";

    static {
        System.loadLibrary("galdera");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Legacy1RaOverlay.attach(this);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        GbaNative.setDisplayDpi(metrics.xdpi, metrics.ydpi);

        Intent intent = getIntent();
        String user = intent.getStringExtra(EXTRA_RA_USER);
        String token = intent.getStringExtra(EXTRA_RA_TOKEN);
        // A user without a token, or a token without a user, opens no session. The values are not
        // checked in any other way, so empty strings still pass.
        if (user != null && token != null) {
            // Softcore: every achievement card says SOFTCORE.
            GbaNative.setRetroAchievementsSession(user, token, false);
        }

        getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
            // getDisplayCutout returns null when the window has no cutout, and then all four
            // insets go out as 0.
            DisplayCutout cutout = insets.getDisplayCutout();
            GbaNative.setSafeInsets(
                    cutout == null ? 0 : cutout.getSafeInsetLeft(),
                    cutout == null ? 0 : cutout.getSafeInsetTop(),
                    cutout == null ? 0 : cutout.getSafeInsetRight(),
                    cutout == null ? 0 : cutout.getSafeInsetBottom());
            // The listener replaces the decor view's own inset handling, so handing the insets to
            // onApplyWindowInsets keeps the normal layout behaviour.
            return view.onApplyWindowInsets(insets);
        });
    }
}
