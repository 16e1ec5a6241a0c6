/*
 * Launches the app with a 1080x1240 second display and checks each dashboard frame with a Canvas
 * subclass that records texts, circle centres and bitmap sizes instead of pixels. Touches are
 * written in 1240x1080 layout units and mapped to view pixels with one uniform scale and centring
 * offsets, so they land on the same controls whatever size the view gets. Values set in
 * ShadowLegacy1Native by index drive what the screens show, and reading them back shows what a tap
 * changed. ShadowGbaNative's record shows which engine calls were made.
 */
package org.ralvavia.legacygoku1.thor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;
import stubs.DeviceRun;
import stubs.ShadowGbaNative;
import stubs.ShadowLegacy1Native;

/** The dashboard as the program joins it: provider, GbaGameActivity, Presentation, engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Legacy1DashboardViewTest {
    /**
     * Layout points of the four home buttons and of Back; tap() maps them to view pixels.
     */
    private static final float[] QUESTS = {228, 614}, INVENTORY = {577, 614}, ATTACKS = {228, 854},
            MAP = {577, 854}, BACK = {228, 945};

    private Legacy1DashboardView view;

    /** What one onDraw draws, in the dashboard's own 1240x1080 layout. */
    private static final class Recorder extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<float[]> circles = new ArrayList<>();
        final List<String> bitmaps = new ArrayList<>();

        Recorder() {
            // Only the overridden calls are caught; any other drawing still goes into this backing
            // bitmap.
            super(Bitmap.createBitmap(1080, 1240, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            // Only the centre is kept; the map test reads the x of the first circle drawn.
            circles.add(new float[] {cx, cy});
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            // Kept as WIDTHxHEIGHT, so the map check can look for "64x48". Only this overload of
            // drawBitmap is caught.
            bitmaps.add(bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }

    @Before
    public void freshEngine() {
        // Both shadows hold static state, so every test starts from fresh values and an empty call
        // record.
        ShadowLegacy1Native.reset();
        ShadowGbaNative.reset();
    }

    private void open() {
        // Same order as a process start: provider first, then the bottom display, then the
        // activity. dashboard() returns null when no Presentation is showing.
        DeviceRun.startProcess();
        ShadowDisplayManager.addDisplay("w1080dp-h1240dp-mdpi");
        DeviceRun.launch(new Intent());
        view = DeviceRun.dashboard();
    }

    private Recorder draw() {
        Recorder recorder = new Recorder();
        view.draw(recorder);
        return recorder;
    }

    private float scale() {
        // For a 1080x1240 view: min(1080/1240, 1240/1080) = min(0.871, 1.148) = 0.871, so the
        // width decides.
        return Math.min(view.getWidth() / 1240f, view.getHeight() / 1080f);
    }

    /** Layout point to view pixels, through the letterbox. */
    private float[] pixel(float x, float y) {
        // Worked example in a 1080x1240 view. The layout is 1240*0.871 = 1080 wide and 1080*0.871
        // = 940.6 tall, so the vertical offset is (1240 - 940.6)/2 = 149.7. QUESTS (228, 614) then
        // lands at (198.6, 684.5).
        return new float[] {(view.getWidth() - 1240 * scale()) / 2 + x * scale(),
                (view.getHeight() - 1080 * scale()) / 2 + y * scale()};
    }

    private void tap(float... at) {
        float[] p = pixel(at[0], at[1]);
        DeviceRun.tap(view, p[0], p[1]);
    }

    /** One event with a finger at each (x, y) pair, in layout units. */
    private void fingers(int action, float... xy) {
        // Values are read in (x, y) pairs, so an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal the pair's position, so the same pair in successive calls stands
            // for the same finger throughout a gesture.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            float[] p = pixel(xy[2 * i], xy[2 * i + 1]);
            coords[i].x = p[0];
            coords[i].y = p[1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both "now", so no time passes between the events of a
        // gesture. Precision is 1, and meta, button, device, edge, source and flags are all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float cardY(int index) {
        // Centre of list card `index`: list top 236, then 101 per card, plus 46. Card 1 gives 236
        // + 101 + 46 = 383.
        return 236 + index * 101 + 46;
    }

    @Test
    public void homeShowsLoadingUntilDataIsValidThenStatsInTheGameLanguage() {
        // In this test, index 1 at 0 keeps LOADING on screen and index 1 at 1 brings the stats;
        // index 2 at 4 switches the texts to Spanish.
        ShadowLegacy1Native.set(1, 0);
        open();
        List<String> texts = draw().texts;
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.startsWith("LOADING")));
        assertFalse(texts.contains("Level"));

        ShadowLegacy1Native.set(1, 1);
        // The new values are only expected to show after looper time passes, which is why each
        // change is followed by an idle before the next draw.
        DeviceRun.idle(200);
        texts = draw().texts;
        for (String shown : new String[] {"Level", "14", "5230", "770", "18", "6", "01:02:05", "Quests", "Inventory", "Attacks", "Map"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }

        ShadowLegacy1Native.set(2, 4);
        DeviceRun.idle(200);
        texts = draw().texts;
        assertTrue(texts.toString(), texts.contains("Nivel") && texts.contains("Misiones") && texts.contains("Ki:"));
    }

    @Test
    public void questsListStatusesAndADragScrolls() {
        open();
        tap(QUESTS);
        List<String> texts = draw().texts;
        assertTrue(texts.toString(), texts.contains("Find the lost scouter") && texts.contains("Completed")
                && texts.contains("Cross the rocky gorge") && texts.contains("In progress"));
        assertFalse(texts.contains("Reach the eastern city"));

        // A 300-unit drag upward covers nearly three 101-unit card steps, so the first quest
        // leaves the screen and a later one comes in.
        fingers(MotionEvent.ACTION_DOWN, 600, 700);
        fingers(MotionEvent.ACTION_MOVE, 600, 400);
        fingers(MotionEvent.ACTION_UP, 600, 400);
        texts = draw().texts;
        assertTrue(texts.toString(), texts.contains("Reach the eastern city"));
        assertFalse(texts.contains("Find the lost scouter"));
    }

    @Test
    public void inventoryConsumesOnASecondTapOnlyWhileHpOrForFiveKiIsBelowMaximum() {
        open();
        tap(INVENTORY);
        List<String> texts = draw().texts;
        assertTrue(texts.toString(), texts.contains("Healing herbs") && texts.contains("\u00d73")
                && texts.contains("Bronze key") && texts.contains("\u00d71"));

        // Card 1 sits at y = 383. The first tap only selects it, so the count at 205 stays 3; the
        // second tap uses one, taking it to 2.
        tap(600, cardY(1));
        assertEquals(3, ShadowLegacy1Native.get(205));
        tap(600, cardY(1));
        assertEquals(2, ShadowLegacy1Native.get(205));

        // With index 7 at 24 the test treats that stat as full, so another tap on card 1 must
        // leave the count at 2.
        ShadowLegacy1Native.set(7, 24);
        DeviceRun.idle(200);
        tap(600, cardY(1));
        assertEquals(2, ShadowLegacy1Native.get(205));

        // Two taps on card 2 bring the count at 208 down to 0.
        tap(600, cardY(2));
        tap(600, cardY(2));
        assertEquals(0, ShadowLegacy1Native.get(208));
    }

    @Test
    public void releasingOnAnAttackEquipsIt() {
        open();
        tap(ATTACKS);
        tap(600, cardY(1));
        assertTrue(ShadowGbaNative.received().contains("equipAttack 1"));
        assertEquals(1, ShadowLegacy1Native.get(115));
        List<String> texts = draw().texts;
        // The status text has to be the one drawn right after the attack's name, and exactly three
        // cards may read Selected.
        assertEquals("Selected", texts.get(texts.lastIndexOf("Solar Flare") + 1));
        assertEquals(3, texts.stream().filter("Selected"::equals).count());

        ShadowLegacy1Native.resize(200);
        DeviceRun.idle(200);
        assertFalse(draw().texts.contains("Solar Flare"));
    }

    @Test
    public void mapFollowsThePlayerZoomsPansAndIsNotAvailableWithoutAMap() {
        open();
        tap(MAP);
        Recorder drawn = draw();
        assertTrue(drawn.bitmaps.toString(), drawn.bitmaps.contains("64x48"));
        assertEquals(3, drawn.circles.size());

        fingers(MotionEvent.ACTION_DOWN, 570, 550);
        // The pointer index 1, shifted into the action's index bits, marks the second finger (at x
        // = 670) going down.
        fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 570, 550, 670, 550);
        // The two fingers spread from 100 units apart to 300 units apart, both centred on x = 620.
        fingers(MotionEvent.ACTION_MOVE, 470, 550, 770, 550);
        fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 470, 550, 770, 550);
        fingers(MotionEvent.ACTION_UP, 470, 550);
        float[] followed = draw().circles.get(0);
        // The first circle is expected within 1 of x = 620, the centre of the pinch.
        assertEquals(620, followed[0], 1);

        // A one-finger drag of 100 units to the left moves that circle by the same 100, from 620
        // to 520.
        fingers(MotionEvent.ACTION_DOWN, 620, 500);
        fingers(MotionEvent.ACTION_MOVE, 520, 500);
        fingers(MotionEvent.ACTION_UP, 520, 500);
        assertEquals(520, draw().circles.get(0)[0], 1);

        // Two taps at the same point with no looper time between them act as a double tap, and the
        // circle is expected back at 620.
        fingers(MotionEvent.ACTION_DOWN, 600, 500);
        fingers(MotionEvent.ACTION_UP, 600, 500);
        fingers(MotionEvent.ACTION_DOWN, 600, 500);
        fingers(MotionEvent.ACTION_UP, 600, 500);
        assertEquals(620, draw().circles.get(0)[0], 1);

        // Index 19 at 0 is what this test uses to take the map away.
        ShadowLegacy1Native.set(19, 0);
        DeviceRun.idle(200);
        drawn = draw();
        assertTrue(drawn.texts.toString(), drawn.texts.contains("Not available"));
        assertTrue(drawn.circles.isEmpty());
    }

    @Test
    public void backReturnsHomeAndPressesPlayTheTouchSound() {
        open();
        tap(QUESTS);
        assertFalse(draw().texts.contains("Level"));
        tap(BACK);
        assertTrue(draw().texts.contains("Level"));

        // dashboard() has already marked the touch sound as loaded, so each press is counted as a
        // playback. The two presses are QUESTS and BACK; the draws add none.
        SoundPool sounds = ReflectionHelpers.getField(view, "sounds");
        int touch = view.getResources().getIdentifier("legacy1_touch", "raw", view.getContext().getPackageName());
        assertEquals(2, shadowOf(sounds).getResourcePlaybacks(touch).size());
    }
}
