/*
 * Tests the crash reporter end to end under Robolectric against the test report server kept by
 * TestSession. Each test signs in, gives the activity a native library folder and starts the
 * reporter. It then watches the server's recorded lists (crashReports, heartbeats and raw
 * requests) for the payload it expects. The helpers start, await and awaitTrue poll those lists
 * for up to 15 s, running queued main-looper work between polls. The report types checked are "1"
 * for an uncaught exception, "2" for an ANR, "3" for a handled exception and "4" for a failed
 * platform call.
 */
package net.zalvovan.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.TestSession;
import com.zalvovan.core.ActivityManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Crash reports, platform logs and heartbeats reach the report server. */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void anUncaughtExceptionBecomesACrashReportAndHeartbeatsGoOut() throws Exception {
        GameActivity activity = TestSession.signedIn();
        withNativeLibraryDir(activity);
        String playerID = Session.getInstance().getPlayerID();
        // The reporter is started, and its first heartbeat awaited, before the crash, so the crash
        // happens while it is already running.
        start(activity);

        // A random mark lets the test pick this crash's report out of any others the server
        // already holds.
        String mark = UUID.randomUUID().toString();
        // The exception is thrown on a thread of its own, so nothing catches it there while the
        // test thread goes on; join waits until that thread has died.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("made-up crash " + mark);
        });
        thread.start();
        thread.join();

        JSONObject report = await(TestSession.server.crashReports, r -> r.optString("exceptionDetail").contains(mark));
        assertEquals("1", report.getString("type"));
        assertEquals("java.lang.IllegalStateException", report.getString("exceptionName"));
        assertEquals(Configuration.getGameCode(), report.getString("gameCd"));
        assertEquals(playerID, report.getString("userKey"));
        // A heartbeat arrives as the text of a JSON array and is matched on whether it contains
        // the player ID; the asserts below fix positions 0, 1 and 5 of that array.
        String heartbeat = await(TestSession.server.heartbeats, h -> h.contains(playerID));
        JSONArray beat = new JSONArray(heartbeat);
        assertEquals(Configuration.getGameCode(), beat.getString(0));
        assertEquals("android", beat.getString(1));
        assertEquals("1.0.0", beat.getString(5));
    }

    @Test
    public void aStalledMainThreadAfterInitIsReportedAsAnAnr() throws Exception {
        GameActivity activity = TestSession.signedIn();
        withNativeLibraryDir(activity);
        // Only reports after this count are looked at, so ANR reports left by earlier tests can't
        // satisfy the loop.
        int reports = TestSession.server.crashReports.size();
        start(activity);

        // The test thread is the main thread: while it sleeps here the watchdog's tick can't run.
        long end = System.currentTimeMillis() + 15_000;
        // Unlike awaitTrue, this loop never idles the main looper, so the stall lasts until a type
        // "2" report turns up.
        while (TestSession.server.crashReports.stream().skip(reports).noneMatch(r -> r.optString("type").equals("2"))) {
            assertTrue("no ANR report within 15 s", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void aFailedSessionCallReachesTheReporterByNameAsAPlatformLog() throws Exception {
        GameActivity activity = TestSession.signedIn();
        withNativeLibraryDir(activity);
        start(activity);
        // signIn runs with no current activity, which the asserts show ends in detail code
        // -101003; the finally puts the activity back even if signIn throws, so later calls see it
        // again.
        ActivityManager.getInstance().setActivity(null);
        AtomicReference<Result> result = new AtomicReference<>();
        try {
            Session.getInstance().signIn(result::set);
        } finally {
            ActivityManager.getInstance().setActivity(activity);
        }

        assertEquals(-101003, result.get().getDetailCode());
        // The platform log carries the failing method's name as its location and the result's
        // domain as its API name.
        JSONObject report = await(TestSession.server.crashReports, r -> r.optInt("platformErrorCode") == -101003);
        assertEquals("4", report.getString("type"));
        assertEquals("signIn", report.getString("platformErrorLocation"));
        assertEquals(result.get().getDomain(), report.getString("platformErrorApiName"));
    }

    @Test
    public void aReportTheServerCouldNotTakeIsKeptAndSentAtTheNextStart() throws Exception {
        GameActivity activity = TestSession.signedIn();
        withNativeLibraryDir(activity);
        start(activity);
        String mark = UUID.randomUUID().toString();
        // Posts seen from here on are new attempts made while reports are down.
        int attempts = TestSession.server.requests.size();

        TestSession.server.setReportsDown(true);
        try {
            CrashReporter.logHandledException(new IllegalArgumentException("made-up handled " + mark));
            awaitTrue(() -> TestSession.server.requests.lastIndexOf("POST /crashReportUrl/report") >= attempts);
            // The short pause lets the failed attempt finish before the server takes reports
            // again.
            Thread.sleep(200);
        } finally {
            TestSession.server.setReportsDown(false);
        }
        assertFalse(TestSession.server.crashReports.stream().anyMatch(r -> r.optString("exceptionDetail").contains(mark)));

        // A second init stands in for the next start; the kept report is expected to go out then.
        CrashReporter.init(activity, Configuration.getGameCode(), new CrashReportConfig());

        JSONObject report = await(TestSession.server.crashReports, r -> r.optString("exceptionDetail").contains(mark));
        assertEquals("3", report.getString("type"));
        // Only the prefix is checked, so the exception name may carry more text after the class
        // name.
        assertTrue(report.getString("exceptionName").startsWith("java.lang.IllegalArgumentException"));
    }

    @Test
    public void heartbeatsGoOnWhenTheGameSwitchesToAnotherActivity() throws Exception {
        TestSession.signedIn();
        ActivityController<GameActivity> game = TestSession.started();
        withNativeLibraryDir(game.get());
        start(game.get());

        // Pause, then a new activity, then stop and destroy: the order in which Android hands over
        // from one activity to the next.
        game.pause();
        Robolectric.buildActivity(Activity.class).setup();
        game.stop().destroy();

        // Two more, so one sent just before the old activity stopped doesn't count.
        int beats = TestSession.server.heartbeats.size();
        awaitTrue(() -> TestSession.server.heartbeats.size() >= beats + 2);
    }

    /** Starts the reporter and waits for its first heartbeat, which it sends once it has started. */
    private static void start(GameActivity activity) throws InterruptedException {
        // Counted before init, so only a heartbeat sent after this start ends the wait.
        int beats = TestSession.server.heartbeats.size();
        CrashReporter.init(activity, Configuration.getGameCode(), new CrashReportConfig());
        awaitTrue(() -> TestSession.server.heartbeats.size() > beats);
    }

    /**
     * Gives the first element that matches, scanning again on each poll; the scan holds the list's
     * monitor, so it does not overlap writers that lock the same list.
     */
    private static <T> T await(List<T> list, Predicate<T> predicate) throws InterruptedException {
        AtomicReference<T> found = new AtomicReference<>();
        awaitTrue(() -> {
            synchronized (list) {
                list.stream().filter(predicate).findFirst().ifPresent(found::set);
            }
            return found.get() != null;
        });
        return found.get();
    }

    /**
     * Polls every 20 ms and fails after 15 s, listing every request the server saw. The test
     * thread is the main thread, so idleMainLooper is what lets posted main-thread work run while
     * it waits.
     */
    private static void awaitTrue(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("not there within 15 s; requests: " + TestSession.server.requests);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** A device gives every app a native library folder; the Robolectric host leaves it unset. */
    static void withNativeLibraryDir(android.content.Context context) {
        android.content.pm.ApplicationInfo info = context.getApplicationInfo();
        // A folder already set is left alone; only the path is set, and no folder is made.
        if (info.nativeLibraryDir == null) {
            info.nativeLibraryDir = new java.io.File(info.dataDir, "lib").getPath();
        }
    }
}
