/*
 * Checks the ANR watchdog apart from CrashReporter: a CrashReportCore is built straight from an
 * options map that points at the test server's report URL, and a ReportSender is built on it. A
 * component started without "agreement_api" must not run. After "1" is put into the same map, a
 * second component must send a type "2" report while the test thread, which is the main thread,
 * keeps it busy. The test relies on the core seeing that flag without being rebuilt.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.TestSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zalvovan.crash.CrashReportConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ANR watchdog: a main thread that does not answer for 5 s is reported with its stack. */
@RunWith(RobolectricTestRunner.class)
public class AnrComponentTest {

    @Test
    public void aMainThreadThatDoesNotAnswerIsReportedAsAnAnrOnlyWhenTheAgreementApiIsOn() throws Exception {
        Context context = TestSession.created();
        withNativeLibraryDir(context);
        HashMap<String, String> options = new HashMap<>();
        options.put("domain", TestSession.server.baseUrl());
        options.put("report_url", "/crashReportUrl/report");
        CrashReportCore core = new CrashReportCore(context, Configuration.getGameCode(), options, new CrashReportConfig(), "");
        core.initialize();
        ReportSender sender = new ReportSender(context, core);

        AnrComponent off = new AnrComponent(context, core, sender);
        off.start();
        // With agreement_api absent, start leaves the component stopped.
        assertTrue(!off.isRunning());

        options.put("agreement_api", "1");
        AnrComponent anr = new AnrComponent(context, core, sender);
        // Reports sent before this start are skipped, so only a new ANR counts.
        int reports = TestSession.server.crashReports.size();
        anr.start();
        JSONObject report = null;
        try {
            // The test thread is the main thread: while it waits here the watchdog's tick can't run.
            // Other reports (platform logs of earlier tests) may arrive meanwhile.
            long end = System.currentTimeMillis() + 15_000;
            while (report == null) {
                if (System.currentTimeMillis() > end) {
                    fail("no ANR report within 15 s");
                }
                Thread.sleep(50);
                // The loop reads a copy of the server's list, and only the entries after the
                // starting count; the last type "2" found is the one kept.
                List<JSONObject> sent = new ArrayList<>(TestSession.server.crashReports);
                for (JSONObject next : sent.subList(reports, sent.size())) {
                    if (next.getString("type").equals("2")) {
                        report = next;
                    }
                }
            }
        } finally {
            // Stopping in finally keeps the watchdog from running on into later tests, even when
            // the wait fails.
            anr.stop();
        }
        assertEquals("Application Not Responding", report.getString("exceptionName"));
        // The first thread in the detail is the stalled main thread, here the test thread itself.
        assertTrue(report.getString("exceptionDetail").contains("Thread 1:\nThread Name : " + Thread.currentThread().getName()));
    }

    /** A device gives every app a native library folder; the Robolectric host leaves it unset. */
    static void withNativeLibraryDir(android.content.Context context) {
        android.content.pm.ApplicationInfo info = context.getApplicationInfo();
        if (info.nativeLibraryDir == null) {
            info.nativeLibraryDir = new java.io.File(info.dataDir, "lib").getPath();
        }
    }
}
