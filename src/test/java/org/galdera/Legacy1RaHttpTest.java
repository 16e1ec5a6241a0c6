/*
 * Covers two sides of Legacy1RaHttp. The first is requests to a local HTTPS server, whose answers
 * come back to the engine as "id status body" lines. The second is achievement cards added to the
 * activity's content view. A refused host, a refused scheme or an oversized body is expected to
 * give 503 with an empty body; otherwise the server's own status and body pass through. The card
 * tests step through a card's time on screen by running the main looper by hand through
 * DeviceRun.idle.
 */
package org.galdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.DeviceRun;
import stubs.RaServerStandIn;
import stubs.ShadowGbaNative;

@RunWith(RobolectricTestRunner.class)
public class Legacy1RaHttpTest {

    @Before
    public void freshEngine() {
        ShadowGbaNative.reset();
    }

    /**
     * Blocks for up to 15 s of real time waiting for the engine's completion line. If none
     * arrives, the result is null, which fails the comparison instead of hanging the test.
     */
    private static String call(long id, String url, String body) throws InterruptedException {
        Legacy1RaHttp.request(id, url, body, null);
        return ShadowGbaNative.nextCompletion(15_000);
    }

    @Test
    public void postAndGetReachTheServerAndTheirStatusAndBodyReachTheEngine() throws Exception {
        try (RaServerStandIn server = new RaServerStandIn()) {
            // A POST carries the body as form fields, so the server's echo lists r and u after
            // Method.
            assertEquals("1 200 {\"Success\":true,\"Method\":\"POST\",\"r\":\"login2\",\"u\":\"player\"}",
                    call(1, server.url("retroachievements.org", "/dorequest.php"), "r=login2&u=player"));
            // With a null body the request is expected to go out as GET, and the echoed fields
            // then come from the query string.
            assertEquals("2 200 {\"Success\":true,\"Method\":\"GET\",\"r\":\"patch\",\"g\":\"7\"}",
                    call(2, server.url("retroachievements.org", "/dorequest.php?r=patch&g=7"), null));
        }
    }

    @Test
    public void onlyHttpsToRetroAchievementsOrItsSubdomainsIsCalled() throws Exception {
        try (RaServerStandIn server = new RaServerStandIn()) {
            // xretroachievements.org only ends with the allowed name and is not a subdomain of it,
            // so it must be refused like any other host.
            assertEquals("3 503 ", call(3, server.url("xretroachievements.org", "/dorequest.php"), "r=login2"));
            assertEquals("4 503 ", call(4, server.url("example.org", "/dorequest.php"), "r=login2"));
            // Only the scheme changes here: the same host and port over http is expected to give
            // 503 as well.
            assertEquals("5 503 ", call(5, server.url("retroachievements.org", "/dorequest.php")
                    .replace("https:", "http:"), "r=login2"));
        }
    }

    @Test
    public void errorStatusKeepsItsBodyAndABodyOverOneMebibyteGives503() throws Exception {
        try (RaServerStandIn server = new RaServerStandIn()) {
            // An error status keeps the server's own body and is not turned into 503.
            assertEquals("6 404 {\"Success\":false,\"Error\":\"Unknown path /nothing\"}",
                    call(6, server.url("retroachievements.org", "/nothing"), "r=login2"));
            // The server would echo x back. The request body is 9 + 1,048,576 = 1,048,585 bytes,
            // and the answer would be larger still, so both exceed one mebibyte and the engine is
            // expected to get 503 with no body.
            assertEquals("7 503 ", call(7, server.url("retroachievements.org", "/dorequest.php"),
                    "r=echo&x=" + "a".repeat(1024 * 1024)));
        }
    }

    /**
     * DeviceRun.launch also runs the looper for 300 ms, so the activity is fully set up when this
     * returns.
     */
    private static GbaGameActivity game() {
        return DeviceRun.launch(new Intent()).get();
    }

    /**
     * Every direct child of the content frame is taken to be a card. A child that is not a
     * ViewGroup throws ClassCastException.
     */
    private static List<ViewGroup> cards(GbaGameActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<ViewGroup> cards = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            cards.add((ViewGroup) content.getChildAt(i));
        }
        return cards;
    }

    /**
     * Collects TextView texts depth first in child order, which is the order that the exact-list
     * assertion relies on.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void unlockShowsACardWithTitleDescriptionPointsAndLogroForANullTitle() {
        GbaGameActivity activity = game();
        Legacy1RaHttp.achievementUnlocked("First steps", "Leave the house", 5, "");
        DeviceRun.idle(400);
        List<ViewGroup> cards = cards(activity);
        assertEquals(1, cards.size());
        // containsAll ignores order and extra views; the exact list of the second card is checked
        // further down.
        assertTrue(texts(cards.get(0)).toString(), texts(cards.get(0)).containsAll(
                List.of("\u2605 LOGRO CONSEGUIDO \u00b7 SOFTCORE", "First steps", "Leave the house", "+5 puntos")));

        // 5,000 ms of looper time takes the first card past its time on screen, so the next unlock
        // shows at once instead of waiting behind it.
        DeviceRun.idle(5_000);
        // With null title, description and badge, the title is expected to fall back to Logro, no
        // description line appears, and the points read +0.
        Legacy1RaHttp.achievementUnlocked(null, null, 0, null);
        DeviceRun.idle(400);
        assertEquals(List.of("\u2605 LOGRO CONSEGUIDO \u00b7 SOFTCORE", "Logro", "+0 puntos"), texts(cards(activity).get(0)));
    }

    @Test
    public void aSecondUnlockWaitsUntilTheFirstCardHasLeft() {
        GbaGameActivity activity = game();
        // Both unlocks arrive together, so the second has to wait in line behind the first.
        Legacy1RaHttp.achievementUnlocked("First", "", 5, "");
        Legacy1RaHttp.achievementUnlocked("Second", "", 10, "");
        // After 4,500 ms the first card is still the only one. After 1,000 ms more (5,500 in all)
        // the second has replaced it, so a card is expected to last between 4.5 s and 5.5 s of
        // looper time.
        DeviceRun.idle(4_500);
        assertEquals(1, cards(activity).size());
        assertTrue(texts(cards(activity).get(0)).contains("First"));

        DeviceRun.idle(1_000);
        assertEquals(1, cards(activity).size());
        assertTrue(texts(cards(activity).get(0)).contains("Second"));
    }

    @Test
    public void theBadgeFromTheServerReplacesTheStar() throws Exception {
        GbaGameActivity activity = game();
        try (RaServerStandIn server = new RaServerStandIn()) {
            Legacy1RaHttp.achievementUnlocked("Badge", "", 5, server.url("media.retroachievements.org", "/Badge/1.png"));
            // The card's first child is taken to be the badge ImageView, and the drawable it holds
            // at this point is the star.
            ImageView badge = (ImageView) cards(activity).get(0).getChildAt(0);
            Drawable star = badge.getDrawable();
            // The badge downloads off the main thread, and idle only moves the looper's clock
            // without passing real time. Each round therefore sleeps 100 ms for real, then runs
            // the looper, for at most 50 rounds (about 5 s).
            for (int i = 0; i < 50 && badge.getDrawable() == star; i++) {
                Thread.sleep(100);
                DeviceRun.idle(10);
            }
            assertNotSame(star, badge.getDrawable());
            // The new drawable must be a BitmapDrawable; a failed cast also fails the test.
            assertEquals(64, ((BitmapDrawable) badge.getDrawable()).getBitmap().getWidth());
        }
    }
}
