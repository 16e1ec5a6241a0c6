/*
 * Adds a wide display and a 1080x1240 display before launch, then watches the latest Dialog to see
 * which display its Presentation is on, where -1 means none is showing. The Presentation is
 * expected on the 1080x1240 display, hidden while the activity is paused, back on resume, and
 * moved to the wide display when its own display is removed.
 */
package org.ralvavia.legacygoku1.thor;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.app.Presentation;
import android.content.Intent;
import org.galdera.GbaGameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import stubs.DeviceRun;

@RunWith(RobolectricTestRunner.class)
public class Legacy1SecondScreenProviderTest {

    private static int shownOn() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The cast assumes that the latest dialog is the dashboard's Presentation.
        return dialog != null && dialog.isShowing() ? ((Presentation) dialog).getDisplay().getDisplayId() : -1;
    }

    @Test
    public void dashboardPrefers1080x1240FollowsTheActivityAndMovesWhenItsDisplayGoes() {
        DeviceRun.startProcess();
        int wide = ShadowDisplayManager.addDisplay("w1920dp-h1080dp-mdpi");
        int bottom = ShadowDisplayManager.addDisplay("w1080dp-h1240dp-mdpi");
        ActivityController<GbaGameActivity> game = DeviceRun.launch(new Intent());
        assertEquals(bottom, shownOn());

        game.pause();
        DeviceRun.idle(100);
        assertEquals(-1, shownOn());
        game.resume();
        DeviceRun.idle(100);
        assertEquals(bottom, shownOn());

        ShadowDisplayManager.removeDisplay(bottom);
        DeviceRun.idle(100);
        assertEquals(wide, shownOn());
    }
}
