/*
 * A static debug logger whose info, warn, error and debug calls go to Android Log under one fixed
 * tag. It writes only after setEnabled(true) and only for non-empty messages, prefixing each with
 * the calling file, method and line.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;
import android.util.Log;

/**
 * This {@link CrashLogger} class provides APIs (info/warn/error) to debug logging.
 * <br /><br />
 *
 */
class CrashLogger {

    private static boolean enabled = false;

    private static String tag = "CrashReporter";

    static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    static void info(String msg) {
        if (!enabled) return;
        if (TextUtils.isEmpty(msg)) return;
        Log.i(tag, formatMessage(msg));
    }

    static void warn(String msg) {
        if (!enabled) return;
        if (TextUtils.isEmpty(msg)) return;
        Log.w(tag, formatMessage(msg));
    }

    static void error(String msg) {
        if (!enabled) return;
        if (TextUtils.isEmpty(msg)) return;
        Log.e(tag, formatMessage(msg));
    }

    private static String formatMessage(String msg) {
        // Frame 4 is read as the caller of the public logging method, so each such method must
        // call formatMessage directly. Example result: "[AnrComponent.java > start > #84] text".
        StackTraceElement st = Thread.currentThread().getStackTrace()[4];
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(st.getFileName());
        sb.append(" > ");
        sb.append(st.getMethodName());
        sb.append(" > #");
        sb.append(st.getLineNumber());
        sb.append("] ");
        sb.append(msg);
        return sb.toString();
    }

    static void debug(String msg) {
        if (!enabled) return;
        if (TextUtils.isEmpty(msg)) return;
        Log.d(tag, formatMessage(msg));
    }
}
