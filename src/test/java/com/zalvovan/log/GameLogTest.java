/*
 * Follows game logs from the SDK's log calls to TestSession.server, whose logs list holds each
 * received entry as JSON and whose requests list records each request. awaitLog polls that list
 * while it runs Robolectric's main looper, and can move the looper clock forward so that delayed
 * resends come due. awaitRequests waits the same way for a request count. A failed send is caused
 * with setLogsDown; the test then starts a reprocessing pass by hand and expects the resent entry
 * to carry retry fields. Other tests cover the app-open log, the background log sent on stop, and
 * how the real zone keeps debug logging off.
 */
package com.zalvovan.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Session;
import com.zalvovan.TestSession;
import com.zalvovan.core.ConfigurationImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Game logs and the common log elements reach the log server; failed sends are sent again. */
@RunWith(RobolectricTestRunner.class)
public class GameLogTest {

    @Test
    public void aGameLogReachesTheLogServerWithTheCommonElements() throws Exception {
        TestSession.signedIn();
        // A random mark in the description lets the test find its own entry among the logs the
        // session sends by itself.
        String mark = UUID.randomUUID().toString();
        Map<String, Object> des = new HashMap<>();
        des.put("mark", mark);
        des.put("level", 7);

        Log.sendGameLog(101, 2, "12", des);

        // A step of 0 runs only the looper without moving the clock, which is enough for a direct
        // send.
        JSONObject log = awaitLog(entry -> mark.equals(entry.optJSONObject("I_LogDes").optString("mark")), 0);
        assertEquals(101, log.getInt("I_LogId"));
        assertEquals(2, log.getInt("I_LogDetailId"));
        assertEquals("12", log.getString("I_PCSeq"));
        assertEquals(7, log.getJSONObject("I_LogDes").getInt("level"));
        assertEquals(Configuration.getGameCode(), log.getString("I_GameCode"));

        AtomicReference<String> elements = new AtomicReference<>();
        // The common elements are the ones the SDK adds to logs; their session ID must match the
        // one in the sent log.
        CommonLog.getElements(elements::set);
        JSONObject common = new JSONObject(TestSession.await(elements));
        assertEquals(common.getString("I_NMSessionID"), log.getString("I_NMSessionID"));
        assertEquals(Configuration.getGameCode(), common.getString("I_GameCode"));
    }

    @Test
    public void aLogTheServerCouldNotTakeIsKeptAndSentAgainWhenItIsBack() throws Exception {
        TestSession.signedIn();
        String mark = UUID.randomUUID().toString();
        Map<String, Object> des = new HashMap<>();
        des.put("mark", mark);
        // The request count before the send, so awaitRequests can tell when the refused attempt
        // has reached the server.
        int attempts = TestSession.server.requests.size();

        TestSession.server.setLogsDown(true);
        try {
            CommonLog.sendGameLog(102, 1, "", des);
            awaitRequests(attempts + 1);
            // The failure is handled on the main thread, then queued on the reprocessing thread.
            for (int i = 0; i < 50; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        } finally {
            TestSession.server.setLogsDown(false);
        }
        // The server refused logs during the send, so the entry must not be among those it
        // received.
        assertFalse(TestSession.server.logs.stream().anyMatch(entry -> hasMark(entry, mark)));

        // A pass over the kept logs, as the first sign-in of a process starts one (later passes
        // follow each send by the clock).
        com.zalvovan.log.impl.LogManager.getInstance().startReprocessLog();
        // Each round moves the clock 15 s so that the resend's delay comes due.
        JSONObject log = awaitLog(entry -> hasMark(entry, mark), 15);
        // The resend carries "0" as PCSeq, although the original call passed an empty string.
        assertEquals("0", log.getString("I_PCSeq"));
        assertTrue(log.getInt("I_RetryCount") >= 1);
        // The retry reason records the HTTP status that the refused send got back.
        assertEquals("503", log.getString("I_RetryReason"));
    }

    @Test
    public void theAppOpenLogTheCollectorDidNotTakeReachesTheLogServerAfterwards() throws Exception {
        TestSession.signedIn();

        // Sent once per process at the first createSession, to the collector, which is out of
        // reach here: it comes in through the resend.
        JSONObject log = awaitLog(entry -> entry.optInt("I_LogId") == 4 && entry.optInt("I_LogDetailId") == 6, 15);
        // I_GameCode holds a fixed code, while the game's own code and the zone are carried in the
        // description.
        assertEquals("netmarbles", log.getString("I_GameCode"));
        assertEquals(Configuration.getGameCode(), log.getJSONObject("I_LogDes").getString("GameCode"));
        assertEquals("real", log.getJSONObject("I_LogDes").getString("zone"));
        assertTrue(log.getInt("I_RetryCount") >= 1);
    }

    @Test
    public void stoppingTheGameWhenItsProcessHasLeftTheForegroundSendsTheBackgroundLog() throws Exception {
        TestSession.signedIn();
        // As on a device once the player has left the game: its process, the only one listed, is no
        // longer in the foreground.
        RunningAppProcessInfo process = new RunningAppProcessInfo();
        // This process is the only one listed, with cached importance, so it does not count as in
        // the foreground.
        process.pid = Process.myPid();
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));

        Session.getInstance().onStop();

        // The background log has the APP_STATUS id and detail 1.
        JSONObject log = awaitLog(entry -> entry.optInt("I_LogId") == ZalvovanLog.APP_STATUS && entry.optInt("I_LogDetailId") == 1, 0);
        assertEquals(Configuration.getGameCode(), log.getJSONObject("I_LogDes").getString("GameCode"));
        // onResume pairs with the onStop above for the session used by later tests.
        Session.getInstance().onResume();
    }

    @Test
    public void theRealZoneKeepsTheSdkLogOffWhileOtherZonesLetItBeTurnedOn() {
        TestSession.created();
        try {
            Configuration.setZone("real");
            Configuration.setUseLog(true);
            // In the real zone the request to turn logging on is ignored.
            assertFalse(Configuration.getUseLog());

            Configuration.setZone("dev");
            Configuration.setUseLog(true);
            assertTrue(Configuration.getUseLog());
            // ShadowLog records android.util.Log output, so one entry under the tag shows that
            // Log.d was printed.
            ShadowLog.clear();
            Log.d("GameLogTest", "printed");
            assertEquals(1, ShadowLog.getLogsForTag("GameLogTest").size());
            ConfigurationImpl.getInstance().disableUseLogIfRealZone();
            // Outside the real zone the check leaves logging on.
            assertTrue(Configuration.getUseLog());

            // As createSession does once the zone is real again.
            Configuration.setZone("real");
            ConfigurationImpl.getInstance().disableUseLogIfRealZone();
            assertFalse(Configuration.getUseLog());
            ShadowLog.clear();
            Log.d("GameLogTest", "not printed");
            // Log.e is printed even with logging off, so it is the only entry recorded under the
            // tag.
            Log.e("GameLogTest", "errors are printed still");
            assertEquals(1, ShadowLog.getLogsForTag("GameLogTest").size());
        } finally {
            Configuration.setZone("real");
        }
    }

    private static boolean hasMark(JSONObject entry, String mark) {
        JSONObject des = entry.optJSONObject("I_LogDes");
        // An entry without a description object counts as unmarked instead of throwing.
        return des != null && mark.equals(des.optString("mark"));
    }

    private static void awaitRequests(int count) throws InterruptedException {
        // Polls about every 5 ms while running the main looper, and fails after 10 s of wall time.
        long end = System.currentTimeMillis() + 10_000;
        while (TestSession.server.requests.size() < count) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                fail("no request within 10 s");
            }
            Thread.sleep(5);
        }
    }

    /**
     * Runs the main looper until the server has a log that the predicate accepts; with a step, the
     * clock also moves on by that many seconds each round, so delayed resends come due.
     */
    static JSONObject awaitLog(Predicate<JSONObject> predicate, int stepSeconds) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // Iterates under the list's own lock, so entries added at the same time cannot disturb
            // the loop.
            synchronized (TestSession.server.logs) {
                for (JSONObject entry : TestSession.server.logs) {
                    if (predicate.test(entry)) {
                        return entry;
                    }
                }
            }
            // The 30 s limit counts wall time, not the looper clock.
            if (System.currentTimeMillis() > end) {
                fail("no such log within 30 s: " + TestSession.server.logs);
            }
            // For example, a step of 15 moves the looper clock 15 s per round, so about 2 minutes
            // pass in 8 rounds.
            if (stepSeconds > 0) {
                ShadowLooper.idleMainLooper(stepSeconds, TimeUnit.SECONDS);
            } else {
                ShadowLooper.idleMainLooper();
            }
            Thread.sleep(20);
        }
    }
}
