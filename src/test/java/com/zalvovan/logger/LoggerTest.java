/*
 * Checks that lines written through CoreLog are kept by Logger and posted by WorkManager work to
 * the "/loggerUrl" path of TestSession.server. Each test starts a session and calls startLogger,
 * which fakes a validated Wi-Fi network, points the logger at the server and shortens its send
 * period. It then writes lines tagged with a random mark and polls with awaitLoggerLog, which
 * advances the main looper until a matching line arrives. The tests cover the fields of an error
 * line, what is filtered out (a disabled logger, an old file) and resending after a refused post.
 */
package com.zalvovan.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.zalvovan.Configuration;
import com.zalvovan.Session;
import com.zalvovan.TestSession;
import com.zalvovan.log.CoreLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The Kotlin logger keeps its logs on disk and SendLogWorker sends them. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void anErrorOfTheCoreLogReachesTheLogServerWithTheLinesBeforeIt() throws Exception {
        TestSession.signedIn();
        startLogger();
        // The server's loggerLogs list is shared and outlives a test, so every predicate matches
        // on this UUID to see only this test's lines.
        String mark = UUID.randomUUID().toString();
        CoreLog log = new CoreLog();

        // The info line is not awaited as a line of its own; the test expects its text inside the
        // message of the error that follows.
        log.i("made-up step " + mark);
        log.e("made-up failure " + mark, "CORE_MADE_UP");

        JSONObject line = awaitLoggerLog(l -> l.optString("message").startsWith("made-up failure " + mark));
        assertEquals("ERROR", line.getString("log.level"));
        assertEquals("CORE_MADE_UP", line.getString("labels.errorCode"));
        // The error code is expected on its own line inside the message, with a newline on each
        // side, as well as in labels.errorCode.
        assertTrue(line.getString("message").contains("\nCORE_MADE_UP\n"));
        assertTrue(line.getString("message").contains("made-up step " + mark));
        assertEquals("Core", line.getString("labels.kit"));
        assertEquals(Configuration.getGameCode(), line.getString("labels.gameCode"));
        assertEquals("prod", line.getString("labels.zone"));
        assertEquals(Session.getInstance().getPlayerID(), line.getString("labels.playerId"));
    }

    @Test
    public void onlyLogsAtTheWriteLevelOfAnEnabledLoggerWithinTheValidDaysAreSent() throws Exception {
        TestSession.created();
        Context context = startLogger();
        String mark = UUID.randomUUID().toString();
        CoreLog log = new CoreLog();
        // Writes a file straight into the logger's "_monitoringLog" directory under the context
        // that startLogger returned, as if a log were left from an earlier run.
        File old = new File(new File(context.getFilesDir(), "_monitoringLog"), "1.nmlog");
        old.getParentFile().mkdirs();
        // Four days back is expected to be outside the days the logger keeps, so this line must be
        // dropped and its file deleted rather than sent.
        long fourDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4);
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write(AES256.encode(new JSONObject().put("logTime", fourDaysAgo).put("message", "made-up old " + mark)
                    .toString()).getBytes(StandardCharsets.UTF_8));
        }

        // The error written while the logger is disabled must never reach the server, even after
        // the logger is enabled again.
        Logger.getConfig().setEnable(false);
        log.e("made-up while off " + mark, "CORE_OFF");
        Logger.getConfig().setEnable(true);
        log.w("made-up warning " + mark, "CORE_WARNING");
        log.e("made-up error " + mark, "CORE_ERROR");

        // Both sent lines are awaited first, so a send has surely happened before the absence
        // checks run and they cannot pass just because nothing was posted yet.
        awaitLoggerLog(l -> l.optString("message").startsWith("made-up error " + mark));
        awaitLoggerLog(l -> l.optString("message").startsWith("made-up warning " + mark));
        assertFalse(TestSession.server.loggerLogs.stream().anyMatch(l -> l.optString("message").contains("made-up while off " + mark)));
        assertFalse(TestSession.server.loggerLogs.stream().anyMatch(l -> l.optString("message").contains("made-up old " + mark)));
        assertFalse(old.exists());
    }

    @Test
    public void aLogTheServerCouldNotTakeIsKeptAndSentWithTheNextOne() throws Exception {
        TestSession.created();
        startLogger();
        String mark = UUID.randomUUID().toString();
        CoreLog log = new CoreLog();
        // The count of requests so far lets the loop below look only at requests made after this
        // point.
        int attempts = TestSession.server.requests.size();

        // While logs are down the server refuses log posts; the finally block brings them back
        // even if an assertion fails, so later tests are not left with a refusing server.
        TestSession.server.setLogsDown(true);
        try {
            log.e("made-up unsent " + mark, "CORE_UNSENT");
            long end = System.currentTimeMillis() + 30_000;
            // Waits for a new POST to "/loggerUrl", which is the refused attempt to send the
            // unsent error.
            while (TestSession.server.requests.stream().skip(attempts).noneMatch(r -> r.startsWith("POST /loggerUrl"))) {
                assertTrue("no send within 30 s", System.currentTimeMillis() < end);
                ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
                Thread.sleep(50);
            }
            // The extra pause lets the refused post finish before logs are accepted again, so the
            // unsent line is still kept and not sent by that same attempt.
            Thread.sleep(200);
        } finally {
            TestSession.server.setLogsDown(false);
        }
        // This second error starts another send, and the test expects that send to carry the kept
        // unsent line along with it.
        log.e("made-up next " + mark, "CORE_NEXT");

        awaitLoggerLog(l -> l.optString("message").startsWith("made-up next " + mark));
        // The order of these two waits does not matter, because each one scans the whole received
        // list.
        awaitLoggerLog(l -> l.optString("message").startsWith("made-up unsent " + mark));
    }

    /**
     * Starts the logger as the SDK does, writing where the work of WorkManager (which the start's
     * start-up provider initialised, once per process) reads.
     */
    private static Context startLogger() throws Exception {
        Context context = TestSession.activity().getApplicationContext();
        // Online as a device on Wi-Fi is: WorkManager runs network work on a validated network only.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The logger gets WorkManager's own application context, so the files it writes are under
        // the same filesDir that the worker reads.
        Context workContext = ((WorkManagerImpl) WorkManager.getInstance(context)).getApplicationContext();
        Logger.init(workContext, new URL(TestSession.server.baseUrl() + "/loggerUrl"));
        Logger.setAuthenticateValue("made-up-logger-secret");
        Logger.getConfig().setEnable(true);
        // WorkManager waits by the wall clock, which the test can't move on: a short delay.
        Logger.getConfig().setPeriodSeconds(1L);
        // The test that writes an old file directly uses this context, so its path matches the
        // logger's directory.
        return workContext;
    }

    /** Runs the main looper, moving the clock past the send's delay, until the line arrives. */
    private static JSONObject awaitLoggerLog(Predicate<JSONObject> predicate) throws InterruptedException {
        // The deadline uses the real clock, because the looper idling below moves only
        // Robolectric's clock.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // The server appends to loggerLogs on its own thread, so the scan holds the list's
            // lock to avoid a ConcurrentModificationException while a line is added.
            synchronized (TestSession.server.loggerLogs) {
                for (JSONObject line : TestSession.server.loggerLogs) {
                    if (predicate.test(line)) {
                        return line;
                    }
                }
            }
            // fail throws an AssertionError, which ends the loop; the message prints every line
            // received so far.
            if (System.currentTimeMillis() > end) {
                fail("no such line within 30 s: " + TestSession.server.loggerLogs);
            }
            // Each pass moves the main looper's clock 10 s ahead and runs what came due, then
            // sleeps briefly so the worker threads can make progress.
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
    }
}
