/*
 * Robolectric tests that the engine's tracking bridges forward events. Kochava and Singuler log
 * named events with JSON values, each recorded as "name json". GoogleAnalytics builds hits,
 * compared here as name-to-value maps. ZalvovanS logs Facebook app events, which the test reads
 * from TestSession.server. Some events are sent only at listed levels and episodes, in addition to
 * the general ones.
 */
package com.zalvovan.revolutionthm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.epicgames.ue4.GameActivity;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.singular.sdk.Singular;
import com.zalvovan.TestSession;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RobolectricTestRunner;

/** Each tracker event the engine sends reaches its tracker (Facebook app events too) with its values. */
@RunWith(RobolectricTestRunner.class)
public class TrackersTest {

    @Test
    public void eventsReachKochavaSingularAndGoogleAnalytics() {
        GameActivity activity = TestSession.activity();
        // The recorded lists are static and shared across tests, so each one is cleared before
        // use.
        com.kochava.base.Tracker.events.clear();
        Singular.events.clear();
        Tracker.hits.clear();

        // Initialize itself logs an app open event with the app guid, which is why that is the
        // first Kochava entry.
        Kochava.Initialize(activity, "kochava-guid");
        Kochava.SendAchievement("p1", "a7");
        Singuler.Initialize(activity, "singular-guid", "singular-key");
        // In the recorded JSON the price stays a number, while the ids and the currency are
        // strings.
        Singuler.SendPurchaseEvent("p1", "gem_100", 1.99, "USD", "order-1");
        GoogleAnalytics.Initialize(activity, "UA-123-1", 30);
        // The event value 3 is stored under &ev as the string "3", since hit parameters are
        // strings.
        GoogleAnalytics.Send("open_shop", "shop", "button", 3);
        // A screen name makes a screenview hit with the name under &cd.
        GoogleAnalytics.SetScreenName("Lobby");

        assertEquals(List.of(
                "app_open_event {\"appGuid\":\"kochava-guid\",\"value\":\"app_open_event\"}",
                "achieve_achievement {\"user_id\":\"p1\",\"idx\":\"a7\"}"), com.kochava.base.Tracker.events);
        assertEquals(List.of(
                "app_open_event {\"appGuid\":\"singular-guid\"}",
                "purchase {\"user_id\":\"p1\",\"product_id\":\"gem_100\",\"price\":1.99,\"currency_code\":\"USD\",\"order_id\":\"order-1\"}"), Singular.events);
        assertEquals(List.of(
                hit("&t", "event", "&tid", "UA-123-1", "&ea", "open_shop", "&ec", "shop", "&el", "button", "&ev", "3"),
                hit("&t", "screenview", "&tid", "UA-123-1", "&cd", "Lobby")), Tracker.hits);
    }

    @Test
    public void onlyTheListedLevelsAndEpisodesSendTheirOwnEvents() {
        GameActivity activity = TestSession.activity();
        // The trackers are initialized before the lists are cleared, so their app open events are
        // left out here.
        Kochava.Initialize(activity, "kochava-guid");
        Singuler.Initialize(activity, "singular-guid", "singular-key");
        com.kochava.base.Tracker.events.clear();
        Singular.events.clear();

        // Every level-up logs character_level; for Kochava, level 30 also logs levelcomplete and
        // level 31 logs nothing more.
        Kochava.SendLevelUp("p2", 30);
        Kochava.SendLevelUp("p2", 31);
        // Kochava's episode 2-3 has its own clear event, while 2-5 does not.
        Kochava.SendEpisodeClear("p2", 2, 3);
        Kochava.SendEpisodeClear("p2", 2, 5);
        // Singular's listed level is 60, which adds lv60; level 61 gives only character_level, and
        // of its episodes only 6-5 gets a clear event.
        Singuler.SendLevelUp("p2", 60);
        Singuler.SendLevelUp("p2", 61);
        Singuler.SendEpisodeClear("p2", 6, 5);
        Singuler.SendEpisodeClear("p2", 7, 5);

        assertEquals(List.of(
                "character_level {\"user_id\":\"p2\",\"level\":30}",
                "levelcomplete {\"user_id\":\"p2\"}",
                "character_level {\"user_id\":\"p2\",\"level\":31}",
                "episode_2_3_clear {\"user_id\":\"p2\"}"), com.kochava.base.Tracker.events);
        assertEquals(List.of(
                "character_level {\"user_id\":\"p2\",\"level\":60}",
                "lv60 {\"user_id\":\"p2\"}",
                "character_level {\"user_id\":\"p2\",\"level\":61}",
                "episode_6_5_clear {\"user_id\":\"p2\"}"), Singular.events);
    }

    @Test
    public void theEnginesGameEventsReachFacebookAppEvents() throws InterruptedException {
        GameActivity activity = TestSession.created();

        ZalvovanS.Login("idx-5");
        ZalvovanS.LevelUp(30);
        ShadowLooper.idleMainLooper();
        // flush asks the SDK to send its queued app events now.
        AppEventsLogger.newLogger(activity).flush();

        // The upload reaches the server from the SDK's own work, so the server's record is polled
        // for up to 15 s, idling the main looper between looks.
        long end = System.currentTimeMillis() + 15_000;
        // String.valueOf turns a record that is still null into "null", so the loop keeps waiting
        // instead of failing.
        while (!String.valueOf(TestSession.server.appEvents).contains("\"fb_mobile_level_achieved\"")) {
            assertTrue("no app events within 15 s: " + TestSession.server.appEvents, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        String events = String.valueOf(TestSession.server.appEvents);
        // Login carries the idx it was given; LevelUp(30) logs both a level-achieved event and
        // fb_mobile_character_level, with the level as the text "30".
        assertTrue(events, events.contains("\"_eventName\":\"Login\"") && events.contains("\"idx\":\"idx-5\""));
        assertTrue(events, events.contains("\"_eventName\":\"fb_mobile_character_level\"") && events.contains("\"level\":\"30\""));
    }

    /**
     * Arguments alternate name and value, so they must come in pairs. A TreeMap prints its entries
     * sorted, which keeps failure messages readable; equality with the recorded hits is by
     * content.
     */
    private static Map<String, String> hit(String... namesAndValues) {
        Map<String, String> hit = new TreeMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            hit.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return hit;
    }
}
