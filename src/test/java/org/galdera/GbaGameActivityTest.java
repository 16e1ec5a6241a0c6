/*
 * Starts the activity under Robolectric, with each engine call recorded as one text line, and
 * checks what it hands the engine. A full launch must send the DPI, zero insets and a softcore
 * session. A launch that lacks the token must open no session. Each test clears the record first,
 * because the record is static and would otherwise carry lines from earlier tests.
 */
package org.galdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.DisplayMetrics;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.ShadowGbaNative;

@RunWith(RobolectricTestRunner.class)
public class GbaGameActivityTest {

    @Before
    public void freshEngine() {
        ShadowGbaNative.reset();
    }

    @Test
    public void startHandsTheEngineDpiInsetsAndASoftcoreSession() {
        Intent intent = new Intent().putExtra("ra_user", "player").putExtra("ra_token", "t0ken");
        GbaGameActivity activity = Robolectric.buildActivity(GbaGameActivity.class, intent).setup().get();

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        List<String> received = ShadowGbaNative.received();
        assertTrue(received.toString(), received.contains("setDisplayDpi " + metrics.xdpi + " " + metrics.ydpi));
        // The default Robolectric window has no cutout, so the insets are expected as four zeros.
        assertTrue(received.toString(), received.contains("setSafeInsets 0 0 0 0"));
        assertTrue(received.toString(), received.contains("setRetroAchievementsSession player t0ken false"));
    }

    @Test
    public void startWithoutUserAndTokenOpensNoSession() {
        // Only the user extra is set, so the missing token alone must stop the session call.
        Robolectric.buildActivity(GbaGameActivity.class, new Intent().putExtra("ra_user", "player")).setup();

        List<String> received = ShadowGbaNative.received();
        assertEquals(received.toString(), 0,
                received.stream().filter(call -> call.startsWith("setRetroAchievementsSession")).count());
    }
}
