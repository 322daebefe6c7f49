/*
 * Forwards each public call unchanged to ReportSender in the impl package, so callers outside the
 * crash reporter see only these three static methods.
 */
package net.zalvovan.crash;

import android.content.Context;

import net.zalvovan.crash.impl.ReportSender;

/**
 * The crash reporter's API: the game starts it once its activity is there, and the SDK's kits
 * (which find this class by name, so they run without it) report their failed calls through
 * reportPlatformLog. Uncaught exceptions, ANRs, handled exceptions and platform logs become
 * reports on the report server; one that can't be sent is sent at the next start.
 */
public final class CrashReporter {
    private CrashReporter() {
    }

    /**
     * Starts the reporter for the game's app key (its game code), with settings read from the
     * SDK's GMC2 server.
     */
    public static void init(Context context, String appKey, CrashReportConfig config) {
        // The reporter starts only after the settings request answers; until then platform logs
        // and handled exceptions find no current sender and are dropped, not kept.
        ReportSender.init(context, appKey, config);
    }

    /**
     * Reports a failed platform call: where it failed, the API or domain, its code and message.
     */
    public static void reportPlatformLog(String location, String apiName, int code, String message) {
        ReportSender.reportPlatformLog(location, apiName, code, message);
    }

    /**
     * A null throwable is ignored.
     */
    public static void logHandledException(Throwable throwable) {
        ReportSender.logHandledException(throwable);
    }
}
