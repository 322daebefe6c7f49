/*
 * Sends game and platform log records to the "Log" module through Transfer and keeps a plain-text
 * trace log file in app storage. Each send builds the same JSON keys (I_LogId, I_LogDetailId,
 * I_PCSeq, I_LogDes), puts its string in a Bundle under "logDataJSON" and sends it from "Core". A
 * non-zero result adds I_GameCode and hands the object to LogManager instead. Registered ILogEvent
 * listeners see only game logs, before they are sent. addTraceLog appends timestamped entries,
 * readTraceLog returns the whole file, and writing an empty message deletes it.
 */
package com.zalvovan.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.log.LogManager;
import com.zalvovan.plugin.ILogEvent;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogImpl {
    private static final String TAG = LogImpl.class.getSimpleName();
    /**
     * Used only inside the synchronized addTraceLog, since SimpleDateFormat keeps mutable state
     * between format calls.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * Listeners are called in registration order, and a listener added twice is called twice.
     */
    private List<ILogEvent> logEvents = new ArrayList<ILogEvent>();

    private static class LogImplSingletonHolder {
        static final LogImpl instance = new LogImpl();
    }

    public static LogImpl getInstance() {
        return LogImplSingletonHolder.instance;
    }

    public void addLogEvent(ILogEvent logEvent) {
        logEvents.add(logEvent);
    }

    public synchronized void addTraceLog(String message) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (null == context) {
            android.util.Log.w("TraceLog", "context is null");
            return;
        }

        Date curDate = new Date();

        // Two leading newlines separate entries in the file, e.g. "\n\n14:05:09 login ok".
        message = "\n\n" + timeFormat.format(curDate) + " " + message;
        writeTraceLog(context, message);
    }

    /**
     * Frame 0 is this method and frame 1 its caller, so frame 2 is whoever called that caller,
     * rendered like " [MainActivity.onCreate() : 42]".
     */
    public String getCallingClassInfo() {
        Throwable t = new Throwable();
        t.fillInStackTrace();
        StackTraceElement[] els = t.getStackTrace();
        if (3 > els.length) {
            return " [unknown]";
        }

        String fullClassName = els[2].getClassName();
        StringBuffer sb = new StringBuffer();
        sb.append(" [");
        sb.append(fullClassName.substring(fullClassName.lastIndexOf('.') + 1));
        sb.append(".");
        sb.append(els[2].getMethodName());
        sb.append("()");
        sb.append(" : ");
        sb.append(els[2].getLineNumber()).append("]");

        return sb.toString();
    }

    /**
     * Returns null when the file is missing or reading fails. Otherwise it sizes one buffer to the
     * file length, does a single read and decodes it as UTF-8.
     */
    public String readTraceLog(Context context) {
        File file = new File(context.getFilesDir(), "traceLog");
        if (!file.exists()) {
            com.zalvovan.Log.v("traceLog", "traceLog is not exits");
            return null;
        }

        String traceLog = null;
        try {
            InputStream is = new FileInputStream(file);
            int size = (int) file.length();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            traceLog = new String(buffer, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return traceLog;
    }

    /**
     * Builds the same message as sendPlatformLog, but its fallback persists through
     * saveGameLogData with the given context instead of addGameLogData.
     */
    public void savePlatformLog(Context context, int logId, int logDetailId, Map<String, Object> log) {
        // A null map becomes empty, so I_LogDes is always present in the JSON.
        if (null == log) {
            log = new HashMap<String, Object>();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("I_LogId", logId);
            jsonObject.put("I_LogDetailId", logDetailId);
            jsonObject.put("I_PCSeq", "0");
            jsonObject.put("I_LogDes", Utils.toJSON(log));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("logDataJSON", jsonObject.toString());

        Transfer.TransferMessage message = new Transfer.TransferMessage();
        message.sender = "Core";
        message.receiver = "Log";
        message.action = "log/send/platform";
        message.requestParams = bundle;

        // Any non-zero result takes the fallback path, and the game code is added only there.
        int ret = Transfer.send(message);
        if (ret != 0) {
            try {
                jsonObject.put("I_GameCode", "netmarbles");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogManager.getInstance().saveGameLogData(context, jsonObject);
        }
    }

    /**
     * An empty pcSeq becomes "0". Listeners receive the original map before it is serialized and
     * sent.
     */
    public void sendGameLog(int logId, int logDetailId, String pcSeq, Map<String, Object> log) {
        if (null == log) {
            log = new HashMap<String, Object>();
        }

        if (TextUtils.isEmpty(pcSeq)) {
            com.zalvovan.Log.w(TAG, "pcSeq is null or empty string. set '0'");
            pcSeq = "0";
        }

        for (ILogEvent event : logEvents) {
            event.onLog(logId, logDetailId, log);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("I_LogId", logId);
            jsonObject.put("I_LogDetailId", logDetailId);
            jsonObject.put("I_PCSeq", pcSeq);
            jsonObject.put("I_LogDes", Utils.toJSON(log));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("logDataJSON", jsonObject.toString());

        Transfer.TransferMessage message = new Transfer.TransferMessage();
        message.sender = "Core";
        message.receiver = "Log";
        message.action = "log/send/game";
        message.requestParams = bundle;

        int ret = Transfer.send(message);

        if (ret != 0) {
            try {
                // Tags the fallback record with the effective game code, so an override set
                // through setGameCode wins.
                jsonObject.put("I_GameCode", ConfigurationImpl.getInstance().getGameCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogManager.getInstance().addGameLogData(jsonObject);
        }
    }

    /**
     * Platform records always carry "0" as I_PCSeq, and their fallback uses a fixed game code
     * instead of the configured one.
     */
    public void sendPlatformLog(int logId, int logDetailId, Map<String, Object> log) {
        if (null == log) {
            log = new HashMap<String, Object>();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("I_LogId", logId);
            jsonObject.put("I_LogDetailId", logDetailId);
            jsonObject.put("I_PCSeq", "0");
            jsonObject.put("I_LogDes", Utils.toJSON(log));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("logDataJSON", jsonObject.toString());

        Transfer.TransferMessage message = new Transfer.TransferMessage();
        message.sender = "Core";
        message.receiver = "Log";
        message.action = "log/send/platform";
        message.requestParams = bundle;

        int ret = Transfer.send(message);
        if (ret != 0) {
            try {
                jsonObject.put("I_GameCode", "netmarbles");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogManager.getInstance().addGameLogData(jsonObject);
        }
    }

    /**
     * Appends in UTF-8. A null or empty message deletes the file instead, so
     * writeTraceLog(context, "") clears the trace log.
     */
    public void writeTraceLog(Context context, String message) {
        File file = new File(context.getFilesDir(), "traceLog");
        if (TextUtils.isEmpty(message)) {
            if (file.exists()) {
                file.delete();
            }
        } else {

            try {
                FileOutputStream os = new FileOutputStream(file, true);

                byte[] bytes = message.getBytes("UTF-8");

                os.write(bytes);
                os.flush();
                os.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private LogImpl() {
    }

    private static class LogImplHolder {
        static final LogImpl instance = new LogImpl();
    }
}
