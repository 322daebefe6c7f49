/*
 * Ties the crash reporter together around one current sender kept in a static volatile field. init
 * installs the crash handler and asks GMC2 for settings; its callback keeps them and calls start,
 * which stops the old ANR and heartbeat parts, builds a new core and sender from the kept settings
 * and sends what is stored. Every report takes the same path: store writes it as a file named by
 * time and sequence, and sendStored posts each file, deleting it only when the server answers with
 * success.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Debug;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.zalvovan.crash.CrashReportConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds each report, keeps it in nmscrash/load until the report server has taken it, and sends
 * what is kept: at once, and again at every start. The static part is what the public
 * net.zalvovan.crash.CrashReporter calls: it reads the reporter's settings from the GMC2 server,
 * starts the core, the ANR watchdog and the heartbeat, and catches uncaught exceptions.
 */
public class ReportSender {
    /** The GMC2 constants' service that holds the crash reporter's settings. */
    private static final String SERVICE_CODE = "crashReport";
    /** Where the settings last read are kept, for a start without the GMC2 server. */
    private static final String SETTINGS_KEY = "CrashReport.Settings";
    /**
     * Relative to the app's files directory; the leading slash still gives a child path, since
     * File joins parent and child.
     */
    private static final String LOAD_DIRECTORY = "/nmscrash/load";

    /**
     * Null until start succeeds; the static entry points read it once into a local so a concurrent
     * start can't swap it midway.
     */
    private static volatile ReportSender current;
    /**
     * Kept so the next start can stop the previous watchdog and disable the previous heartbeat
     * before replacing them.
     */
    private static AnrComponent anrComponent;
    private static HeartbeatComponent heartbeatComponent;
    /**
     * Guards against chaining the handler onto itself when init runs more than once.
     */
    private static boolean handlerInstalled;
    private static final AtomicInteger sequence = new AtomicInteger();

    private final Context context;
    private final CrashReportCore core;
    /**
     * Fixed per sender from the core's API version; it picks both the stored body's form and the
     * Content-Type header.
     */
    private final boolean useBinary;
    /** Files whose sending has started and not yet ended, so a file goes out once at a time. */
    private final Set<String> inFlight = Collections.synchronizedSet(new HashSet<String>());

    ReportSender(Context context, CrashReportCore core) {
        this.context = context.getApplicationContext();
        this.core = core;
        // API 2 and later take the FlatBuffers form; the default (-1) and API 1 take JSON.
        int api;
        try {
            // Example: "2" gives binary, while "1" or "v2" gives JSON, since a non-number falls
            // back to -1.
            api = Integer.parseInt(core.getApiVersion());
        } catch (NumberFormatException e) {
            api = -1;
        }
        this.useBinary = api >= 2;
    }

    // ---------------------------------------------------------------- the reporter's start

    /**
     * Reads the settings, then starts the reporter with them; the settings kept from the last
     * start stand in when the GMC2 server does not answer. A later call starts it anew.
     */
    public static void init(final Context context, final String appKey, final CrashReportConfig config) {
        if (context == null || TextUtils.isEmpty(appKey)) {
            CrashLogger.error("Invalid arguments during CrashReporter.init");
            return;
        }
        DeviceUtils.setTimeBase(System.currentTimeMillis(), System.nanoTime());
        // Installed before the settings request, so a crash while it is pending still reaches the
        // handler, though it is kept only once current is set.
        installUncaughtExceptionHandler();

        Map<String, String> params = new HashMap<>();
        params.put("gameCode", appKey);
        params.put("serviceCode", SERVICE_CODE);
        params.put("localeCode", Locale.getDefault().toString().toLowerCase(Locale.ENGLISH));
        new HttpAsyncTask2(gmc2Url(), "GET", null).get(params, new HttpAsyncTask2.HttpResponseListener() {
            @Override
            public void onResponse(HttpResult result, Map<String, List<String>> headers, String response) {
                if (result.isSuccess()) {
                    keepSettings(context, response);
                } else {
                    CrashLogger.warn("GMC2 settings not read, the kept ones are used: " + result);
                }
                // start runs on both outcomes, reading whatever settings were kept, so a failed
                // request still starts the reporter; a null config becomes the defaults.
                start(context, appKey, config == null ? new CrashReportConfig() : config);
            }
        });
    }

    public static void reportPlatformLog(String location, String apiName, int code, String message) {
        // Read once, so the store and the send below use the same sender even if start replaces
        // it.
        ReportSender sender = current;
        if (sender != null) {
            sender.store(ReportType.PLATFORM_LOG, "PlatformLog", message, location, apiName, code);
            sender.sendStored();
        }
    }

    public static void logHandledException(Throwable throwable) {
        ReportSender sender = current;
        if (sender != null && throwable != null) {
            sender.store(ReportType.HANDLED_EXCEPTION, throwable);
            sender.sendStored();
        }
    }

    private static synchronized void start(Context context, String appKey, CrashReportConfig config) {
        // A repeated init reaches here again; the parts of the last start are stopped before new
        // ones are made.
        if (anrComponent != null) {
            anrComponent.stop();
        }
        if (heartbeatComponent != null) {
            heartbeatComponent.disable();
        }
        try {
            // Reads the settings keepSettings stored, or those of an earlier run when this run's
            // request failed.
            HashMap<String, String> options = CrashReportCore.getGmcMap(context, SETTINGS_KEY);
            CrashReportCore core = new CrashReportCore(context.getApplicationContext(), appKey, options, config, "");
            core.initialize();
            ReportSender sender = new ReportSender(context, core);
            // Published only after core.initialize succeeded; if any step above throws, the
            // previous sender stays current.
            current = sender;

            anrComponent = new AnrComponent(context, core, sender);
            anrComponent.start();
            heartbeatComponent = new HeartbeatComponent(context, core);
            heartbeatComponent.initialize();

            // Sends the reports kept from earlier runs, such as a crash that ended the last
            // process before its send finished.
            sender.sendStored();
        } catch (Exception e) {
            // A failure in start is only logged and leaves the earlier parts stopped.
            CrashLogger.error("CrashReporter start failed. Exception message : " + e.getMessage());
        }
    }

    /**
     * Keeps the settings of a GMC2 answer, with the caller's location that it gives, as the
     * key/value list that CrashReportCore.getGmcMap reads.
     */
    private static void keepSettings(Context context, String response) {
        try {
            JSONObject answer = new JSONObject(response);
            // A missing result list starts an empty one, so the location values are still kept.
            JSONArray settings = answer.optJSONArray("result");
            if (settings == null) {
                settings = new JSONArray();
            }
            // optString gives a default for a missing key, so geoLocation and clientIp are always
            // added; isoCity comes only from the first geoIPs entry, when there is one.
            settings.put(setting("geoLocation", answer.optString("geoLocation")));
            settings.put(setting("clientIp", answer.optString("clientIp")));
            JSONArray geoIPs = answer.optJSONArray("geoIPs");
            if (geoIPs != null && geoIPs.length() > 0) {
                settings.put(setting("isoCity", geoIPs.getJSONObject(0).optString("isoCity")));
            }
            // Replaces the whole kept value, so settings absent from this answer are no longer
            // kept.
            CrashReportCore.putGmcValue(context, SETTINGS_KEY, settings.toString());
        } catch (JSONException e) {
            CrashLogger.error("GMC2 settings not parsed. Exception message : " + e.getMessage());
        }
    }

    private static JSONObject setting(String key, String value) throws JSONException {
        return new JSONObject().put("key", key).put("value", value);
    }

    /**
     * The SDK's GMC2 URL, looked up by name as the other SDK values are, so the reporter runs
     * without the SDK too (then with the kept settings only).
     */
    private static String gmc2Url() {
        try {
            Class<?> configuration = Class.forName("com.zalvovan.Configuration");
            Method getGMC2Url = configuration.getDeclaredMethod("getGMC2Url");
            return (String) getGMC2Url.invoke(null);
        } catch (Exception e) {
            // Any lookup or call failure, such as a missing class or method, ends in an empty URL.
            return "";
        }
    }

    /**
     * An uncaught exception is kept as a crash report before the handler that was there before
     * runs (which ends the process on a device); it is sent now if there is time, else at the
     * next start.
     */
    private static synchronized void installUncaughtExceptionHandler() {
        if (handlerInstalled) {
            return;
        }
        handlerInstalled = true;
        // The handler found here is kept and called afterwards, so a handler set earlier still
        // runs.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                ReportSender sender = current;
                try {
                    if (sender != null) {
                        // Stored and flagged before any send is tried, so the crash survives as a
                        // file even if the process ends during the send.
                        sender.store(ReportType.CRASH, throwable);
                        sender.core.setDidCrashOnLastSession(true);
                        sender.sendStored();
                    }
                } finally {
                    // In finally, so the earlier handler runs even when storing or sending throws.
                    if (previous != null) {
                        previous.uncaughtException(thread, throwable);
                    }
                }
            }
        });
    }

    // ---------------------------------------------------------------- reports

    /**
     * Sends a text report (an ANR's thread dump) of the given type.
     */
    void send(String text, ReportType type) {
        // The reason is pulled from the text itself and the dump is kept whole as the detail;
        // location and API stay blank with code -1.
        store(type, DeviceUtils.extractCrashReason(text), text, "", "", -1);
        sendStored();
    }

    private void store(ReportType type, Throwable throwable) {
        String detail = android.util.Log.getStackTraceString(throwable);
        store(type, throwable.getClass().getName(), DeviceUtils.extractCrashReason(detail + "\n") + "\n" + detail,
                "", "", -1);
    }

    /**
     * Builds the report from the device's state now and keeps it in nmscrash/load.
     */
    private synchronized void store(ReportType type, String exceptionName, String exceptionDetail,
                                    String location, String apiName, int code) {
        long now = DeviceUtils.getElapsedTime(false);
        Runtime runtime = Runtime.getRuntime();
        // freeMemory, in bytes, is divided by 1048576 to give megabytes; the native heap sizes
        // from Debug stay in bytes.
        CrashReporter.CrashReport report = new CrashReporter.CrashReport(context, core, useBinary).setCrashInfo(
                now, 0, type.getValue(), exceptionName, exceptionDetail, null, new ArrayList<byte[]>(),
                DeviceUtils.getAvailableMemoryMb(context), DeviceUtils.getTotalMemoryMb(context),
                runtime.freeMemory() / 1048576L, DeviceUtils.getMaxHeapMb(),
                DeviceUtils.getTotalStorageMb(false), DeviceUtils.getAvailableStorageMb(false),
                DeviceUtils.getTotalStorageMb(true), DeviceUtils.getAvailableStorageMb(true),
                Debug.getNativeHeapSize(), Debug.getNativeHeapAllocatedSize(), Debug.getNativeHeapFreeSize(),
                core.getCarrierCode(), DeviceUtils.getBatteryLevel(context), DeviceUtils.getScreenOrientation(context),
                DeviceUtils.readLogcat(core.getLogcatLineLimit()), DeviceUtils.getSdkVersion(),
                location, apiName, code);
        // Example: time 1234567 and sequence 10001 give 0000001234567-0001.report; zero padding
        // makes name order follow time, which sendStored relies on when it sorts.
        File file = new File(loadDirectory(), String.format(Locale.ENGLISH, "%013d-%04d.report", now,
                sequence.incrementAndGet() % 10000));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(report.toStoredJson());
        } catch (IOException e) {
            CrashLogger.error("Report not kept. Exception message : " + e.getMessage());
        }
    }

    /**
     * Sends every kept report, oldest first; each file is deleted once the server has taken it,
     * and stays for the next start otherwise.
     */
    void sendStored() {
        File[] files;
        synchronized (this) {
            // Listed under the same lock as store, so a file still being written is not picked up
            // half done.
            files = loadDirectory().listFiles();
        }
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (final File file : files) {
            // add is false when another sendStored already has this file, so overlapping passes
            // can't post it twice.
            if (!inFlight.add(file.getName())) {
                continue;
            }
            byte[] body;
            try {
                CrashReporter.CrashReport report = new CrashReporter.CrashReport(
                        Files.readAllBytes(file.toPath()), new ArrayList<byte[]>(), useBinary);
                body = DeviceUtils.gzipBytes(report.toBytes());
            } catch (IOException | JSONException e) {
                // A file that can't be read back as a report never will be.
                CrashLogger.error("Kept report unreadable, dropped. Exception message : " + e.getMessage());
                file.delete();
                inFlight.remove(file.getName());
                continue;
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", useBinary ? "application/octet-stream" : "application/json; charset=utf-8");
            headers.put("Content-Encoding", "gzip");
            // The outcome arrives in the listener, so a file stays in inFlight until the server
            // answers or the request fails.
            new HttpAsyncTask2(core.getReportUrl(), "POST", headers).send(body, new HttpAsyncTask2.HttpResponseListener() {
                @Override
                public void onResponse(HttpResult result, Map<String, List<String>> responseHeaders, String response) {
                    if (result.isSuccess()) {
                        // Deleted only on success; any other result leaves the file for a later
                        // sendStored.
                        file.delete();
                    } else {
                        CrashLogger.warn("Report kept for the next start: " + result);
                    }
                    // Removed after the delete, so a later pass can't pick up a file that is about
                    // to go.
                    inFlight.remove(file.getName());
                }
            }, HttpAsyncTask2.RequestType.TYPE_CRASH_REPORT);
        }
    }

    private File loadDirectory() {
        File directory = new File(context.getFilesDir(), LOAD_DIRECTORY);
        // Made on every use, so a directory removed while the app runs is made again; mkdirs does
        // nothing when it already exists.
        directory.mkdirs();
        return directory;
    }
}
