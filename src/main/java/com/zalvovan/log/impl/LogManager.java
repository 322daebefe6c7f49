/*
 * Builds game and platform logs and POSTs them to the configured log URL. Game logs come in
 * through enqueueGameLog, and game or platform logs can also arrive as transfer messages through
 * onReceived. Both paths queue their work on LogThread, so building and sending run there rather
 * than on the caller's thread. Each log is counted, then shaped by the current log state and by
 * whether its ID pair is a diet log. It is then wrapped in a one-element array inside an envelope
 * and sent gzip-compressed. A failed send gets retry fields and is handed to the
 * LogReprocessingThread, which startReprocessLog starts.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.NetworkHelper;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.util.Utils;

import kotlin.jvm.functions.Function2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton built with the holder idiom. LogManagerHolder is initialised on the first getInstance
 * call, and JVM class initialisation ensures only one instance exists even if the first calls run
 * at the same time.
 */
public class LogManager implements ITransfer {
    private final static String TAG = "LogManager";

    /**
     * 인스턴스 홀더
     */
    private static class LogManagerHolder {
        static final LogManager instance = new LogManager();
    }

    public static LogManager getInstance() {
        return LogManagerHolder.instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private LogManager() {}

    /**
     * The log state decides how logs are shaped and sent. States 0 and 1 produce full context logs
     * under the "origin" key. State 2 produces timestamped logs under a key from CommonLogManager.
     * Any other value logs a warning and the log is not sent.
     */
    private int gameLogState = 0;
    private int platformLogState = 0;
    /**
     * Created along with the singleton but idle until startReprocessLog is called.
     */
    private LogReprocessingThread reprocessThread = new LogReprocessingThread();

    public int getGameLogState() { return gameLogState; }

    /**
     * Any int is accepted without checks. A value other than 0, 1 or 2 makes dispatchLog drop
     * every later game log with an "unknown log state" warning.
     */
    public void changeGameLogState(int state) {
        Log.d(TAG, "game log state change: " + gameLogState + "->" + state);

        gameLogState = state;
    }

    public int getPlatformLogState() { return platformLogState; }

    /**
     * Same rules as changeGameLogState, but for logs taken by the platform branch of onReceived.
     */
    public void changePlatformLogState(int state) {
        Log.d(TAG, "platform log state change: " + platformLogState + "->" + state);

        platformLogState = state;
    }

    /**
     * Runs later on LogThread. The application context is looked up when the task runs, so a log
     * queued before a context exists is discarded with a warning, not kept. Example: logId 5,
     * detail 2, pcSeq "7", map {a:1} becomes
     * {"I_LogId":5,"I_LogDetailId":2,"I_PCSeq":"7","I_LogDes":{"a":1}}.
     */
    public void enqueueGameLog(final int logId, final int logDetailId,
                               final String pcSeq, final Map<String, Object> logDesMap) {
        LogThread.getInstance().put(new Runnable() {
            @Override
            public void run() {
                final Context context = ActivityManager.getInstance().getApplicationContext();
                if (context != null) {
                    try {
                        JSONObject logDesJSON = new JSONObject();
                        logDesJSON.put("I_LogId", logId);
                        logDesJSON.put("I_LogDetailId", logDetailId);
                        logDesJSON.put("I_PCSeq", pcSeq);
                        logDesJSON.put("I_LogDes", new JSONObject(logDesMap));
                        handleGameLog(context, logId, logDetailId, logDesJSON);

                    } catch (JSONException | NullPointerException e) {
                        // A JSON or null-pointer failure while wrapping the map drops this one
                        // log; nothing is queued again.
                        e.printStackTrace();
                        Log.w(TAG, "wrong log data.");
                    }

                } else {
                    Log.w(TAG, "Context is null. try again after createSession.");
                }
            }
        });
    }

    @Override
    public void onReceived(final Transfer.TransferMessage transferMessage) {
        // All checks run inside the task, so even a null message is reported on LogThread and
        // never on the caller's thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (transferMessage == null) {
                    Log.e(TAG, "transferMessage is null");
                    return;
                }

                final Bundle requestParams = transferMessage.requestParams;
                if (requestParams == null) {
                    Log.e(TAG, "transferMessage.requestParams is null");
                    return;
                }

                // The payload must be a JSON string under "logDataJSON" holding int I_LogId and
                // I_LogDetailId. A missing or non-int field throws JSONException, which is caught
                // below and the message is dropped.
                String logDataJSONString = requestParams.getString("logDataJSON");
                if (logDataJSONString == null) {
                    Log.w(TAG, "wrong log data : data is null");
                    return;
                }

                try {
                    JSONObject logDataJSON = new JSONObject(logDataJSONString);
                    int logId = logDataJSON.getInt("I_LogId");
                    int logDetailId = logDataJSON.getInt("I_LogDetailId");
                    Context context = ActivityManager.getInstance().getApplicationContext();

                    // The action string picks the branch. Game logs reuse handleGameLog, so both
                    // entry points count and send game logs the same way.
                    switch (transferMessage.action) {
                        case "log/send/game": {
                            handleGameLog(context, logId, logDetailId, logDataJSON);
                            break;
                        }
                        case "log/send/platform": {
                            // attach and reset the accumulated log counts
                            if(logId == 3 && logDetailId == 1) {
                                // clearLogCount returns the accumulated counts and resets them.
                                // Because this runs before addPlatformLogCount on the next step,
                                // the 3/1 log carrying the counts is itself counted in the new
                                // period.
                                Map<String, Integer> logCount = LogDataManager.clearLogCount(context);
                                // The inner catch means a 3/1 log without an I_LogDes object is
                                // still sent, just without the counts.
                                try {
                                    JSONObject logDataDesJSON = logDataJSON.getJSONObject("I_LogDes");
                                    logDataDesJSON.put("gameLogCount", logCount.get("gameLogCount"));
                                    logDataDesJSON.put("platformLogCount", logCount.get("platformLogCount"));
                                    logDataJSON.put("I_LogDes", logDataDesJSON);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            LogDataManager.addPlatformLogCount(context);
                            if (LogConfiguration.isDietPlatformLog(logId, logDetailId)) {
                                // Type 1 marks a platform log. It makes makeOriginLog use the
                                // fixed platform game code and getLogContextKey use the platform
                                // context key.
                                int logType = 1;
                                JSONObject logData = makeLogByState(platformLogState, logType, logDataJSON);
                                String logContextKey = getLogContextKey(platformLogState, logType);
                                dispatchLog(platformLogState, logContextKey, logData);
                            } else {
                                // Non-diet logs always get the full context and the "origin" key.
                                // platformLogState still decides whether dispatchLog sends them.
                                JSONObject logData = makeOriginLog(1, logDataJSON);
                                String logContextKey = "origin";
                                dispatchLog(platformLogState, logContextKey, logData);
                            }
                            break;
                        }
                        default:
                            Log.w(TAG, "Log Kit received unknown TransferMessage");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached for unparsable JSON or missing ID fields; the message is dropped.
                    Log.w(TAG, "wrong log data : data is null");
                }
            }
        };

        LogThread.getInstance().put(runnable);
    }

    /**
     * Also called by postLogData's failure callback with the retry-annotated list and the original
     * context key.
     */
    public void reprocessLog(String logContextKey, JSONArray logDataList) {
        reprocessThread.reprocessLog(logContextKey, logDataList);
    }

    public void startReprocessLog() {
        reprocessThread.start();
    }


    private void handleGameLog(Context context, int logId, int logDetailId, JSONObject logDataJSON) {
        // The count goes up before the log is built, so logs later dropped for an unknown state or
        // a build failure are still counted.
        LogDataManager.addGameLogCount(context);

        if (LogConfiguration.isDietGameLog(logId, logDetailId)) {
            int logType = 0;
            JSONObject logData = makeLogByState(gameLogState, logType, logDataJSON);
            String logContextKey = getLogContextKey(gameLogState, logType);
            dispatchLog(gameLogState, logContextKey, logData);

        } else {
            JSONObject logData = makeOriginLog(0, logDataJSON);
            dispatchLog(gameLogState, "origin", logData);
        }
    }

    /**
     * States 0 and 1 both give the merged context log. State 2 gives a copy of the log plus
     * timestamps only, without the shared context. An unknown state returns null, and dispatchLog
     * then discards the log.
     */
    private JSONObject makeLogByState(int logState, int logType, JSONObject logDataJSON) {
        switch (logState) {
            case 0:
                return makeOriginLog(logType, logDataJSON);

            case 1:
                return makeOriginLog(logType, logDataJSON);

            case 2:
                return addTimestamps(logType, logDataJSON);

            default:
                Log.w(TAG, "unknown log state");
                return null;
        }
    }

    /**
     * Starts from the shared context for the type, then copies each top-level key of the log over
     * it, so log fields win on a clash. Any JSON failure returns null and the log is dropped. For
     * type 1, the input's I_LogDes is changed in place to add the configured game code.
     */
    JSONObject makeOriginLog(int logType, JSONObject logDataJSON) {
        // Make Context
        JSONObject logContext = CommonLogManager.getInstance().buildLogContext();

        try {
            switch (logType) {
                case 0:
                    logContext.put("I_GameCode", ConfigurationImpl.getInstance().getGameCode());
                    break;

                case 1:
                    logContext.put("I_GameCode", "netmarbles");

                    // check gamecode at des
                    JSONObject logDataDes = logDataJSON.getJSONObject("I_LogDes");
                    // The check ignores case. Example: I_LogDes {"gameCode":"x"} is left alone,
                    // while {} gains "GameCode" set to the configured code.
                    boolean alreadyExists = false;
                    for(Iterator<String> iterator = logDataDes.keys(); iterator.hasNext();) {
                        String key = iterator.next();
                        if(key.equalsIgnoreCase("gamecode")) {
                            alreadyExists = true;
                            break;
                        }
                    }
                    if(!alreadyExists) {
                        logDataDes.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
                    }
                    break;

                default:
                    Log.w(TAG, "unknown log type");
                    return null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // Merge Context and log data
        for (Iterator<String> iterator = logDataJSON.keys(); iterator.hasNext();) {
            String key = iterator.next();
            try {
                // put replaces a context value already stored under the same key. For example, a
                // log's own I_GameCode overrides the one set above.
                logContext.put(key, logDataJSON.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return logContext;
    }

    /**
     * Only state 2 uses the per-type keys from CommonLogManager. Every other case, including an
     * unknown type or state, falls back to "origin", which postLogData leaves out of the envelope.
     */
    private String getLogContextKey(int logState, int logType) {
        switch (logState) {
            case 0:
            case 1:
                return "origin";

            case 2:
                if (logType == 0) {
                    return CommonLogManager.getInstance().getGameLogContextKey();
                } else if (logType == 1){
                    return CommonLogManager.getInstance().getPlatformLogContextKey();
                } else {
                    Log.w(TAG, "unknown log type");
                }
                return "origin";

            default:
                Log.w(TAG, "unknown log state");
                return "origin";
        }
    }

    /**
     * Makes a shallow copy: top-level keys are put into a new object, while nested values such as
     * I_LogDes are the same objects as in the input. Timestamp fields are then added on top. Any
     * JSON failure returns null.
     */
    private JSONObject addTimestamps(int logType, JSONObject input) {
        // set timestamps
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
        Calendar cal = Calendar.getInstance();
        final String timestamp = dateFormat.format(cal.getTime());
        // A random UUID is 36 characters; removing the 4 hyphens leaves 32 lowercase hex
        // characters used as I_LogKey.
        final String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ENGLISH);

        // copy data
        JSONObject partialLog = new JSONObject();
        for (final Iterator<String> iterator = input.keys(); iterator.hasNext();) {
            final String key = iterator.next();
            try {
                partialLog.put(key, input.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        // add timestamps
        try {
            partialLog.put("I_Now", timestamp);

            // A single reading feeds both I_NMTimestamp and I_NMEventTime, so the two fields
            // always hold equal values.
            final long localTimestamp = Utils.getCurrentTimeMillis();
            partialLog.put("I_NMTimestamp", localTimestamp);
            partialLog.put("I_LogKey", uuid);
            partialLog.put("I_NMEventTime", localTimestamp);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return partialLog;
    }

    private void dispatchLog(int logState, final String logContextKey, JSONObject logData) {
        // Catches the null results of the builders above, so a failed build never reaches the
        // network.
        if (logData == null) {
            Log.w(TAG, "logData is null");
            return;
        }
        final JSONArray logDataList = new JSONArray();
        logDataList.put(logData);

        // The three known states send the same way. An unknown state drops the already built log
        // with only a warning.
        switch (logState) {
            case 0:
                sendLogs(logContextKey, logDataList);
                break;

            case 1:
                sendLogs(logContextKey, logDataList);
                break;

            case 2:
                sendLogs(logContextKey, logDataList);
                break;

            default:
                Log.w(TAG, "unknown log state");
                break;
        }
    }

    private void sendLogs(final String logContextKey, final JSONArray logDataList) {
        // The URL is read on each send, so a configuration change applies to the next log.
        String logUrl = LogConfiguration.getLogUrl();
        postLogData(logContextKey, logDataList, logUrl);
    }

    /**
     * Package-private, so code outside this class can post a prepared list to any URL. The
     * envelope has zero IDs, the session player ID, a fixed game code and connect IP "0". The logs
     * go in as the I_LogDes array.
     */
    void postLogData(final String logContextKey, final JSONArray logDataList, String logUrl) {
        if (logDataList == null || logDataList.length() == 0) {
            Log.e(TAG, "logDataList is null or empty");
            return;
        }
        int rCode = 0;
        int detailCode = 0;
        int seqNo = 0;
        Object pID = SessionImpl.getInstance().getPlayerID();
        String gameCode = "netmarbles";
        String connectIP = "0";
        JSONObject body = new JSONObject();
        try {
            body.put("I_LogId", rCode);
            body.put("I_LogDetailId", detailCode);
            body.put("I_PCSeq", seqNo);
            body.put("I_PID", pID);
            body.put("I_GameCode", gameCode);
            body.put("I_ConnectIP", connectIP);

            // I_RequestTime is formatted before the zone is switched to UTC below, so it stays in
            // local time. Reordering these steps would change it to UTC.
            final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            final Date requestDate = Calendar.getInstance().getTime();
            final String timestamp = dateFormat.format(requestDate);
            body.put("I_RequestTime", timestamp);

            body.put("I_LogDes", logDataList);

            //utc setting
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // The date is formatted and parsed back in UTC. The pattern keeps milliseconds, so
                // this yields the epoch milliseconds of requestDate. A parse failure just leaves
                // I_NMRequestTime out.
                long requestTime = dateFormat.parse(dateFormat.format(requestDate)).getTime();
                body.put("I_NMRequestTime", requestTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // "origin" means no context key; any other key is sent as I_NMLogContextKey.
            if(!logContextKey.equals("origin")) {
                body.put("I_NMLogContextKey", logContextKey);
            }

        } catch (JSONException e) {
            // A JSON failure is only printed; whatever part of the body was built is still sent.
            e.printStackTrace();
        }

        // On failure the same logs, now annotated with the reason, are passed to reprocessing
        // under their original context key.
        sendRequest(logUrl, body, new SendCallback() {
            @Override
            public void onResult(boolean isSuccess, String failReason) {
                if (isSuccess) {
                    Log.d(TAG, "Send log success");

                } else {
                    Log.d(TAG, "Send log failed. add fail log");
                    JSONArray failLogList = addRetryInfo(logDataList, failReason);
                    reprocessLog(logContextKey, failLogList);
                }
            }
        });
    }

    /**
     * failReason is null on success and holds a short reason code on failure.
     */
    private interface SendCallback {
        void onResult(boolean isSuccess, String failReason);
    }

    private void sendRequest(String url, JSONObject body, SendCallback callback){
        // With no URL configured, the request is never made. The failure is reported at once as
        // "unavailableNetwork", so the logs still go to reprocessing.
        if (TextUtils.isEmpty(url)) {
            callback.onResult(false, "unavailableNetwork");
            return;
        }

        url = url + "/";
        NetworkHelper<String> networkHelper = new NetworkHelper<>(url,
                "POST", NetworkHelper.getCONVERTER_STRING());
        networkHelper.addHeader("Content-Encoding", "gzip");
        networkHelper.addHeader("Content-type", "application/octet-stream");
        networkHelper.setRequestQueueTag("Log");
        // Retries happen inside NetworkHelper (2 retries, backoff multiplier 2.0). The callback
        // fires once, with the final result.
        networkHelper.setRetryCount(2);
        networkHelper.setRetryMultiplier(2.0F);
        // The form-style "body=" text is gzip-compressed whole and sent as octet-stream with a
        // gzip Content-Encoding header.
        final String bodyParam = "body=" + body.toString();
        Log.v(TAG, "Request sendGameLog\n" + "body : " + bodyParam);
        networkHelper.execute(gzipCompress(bodyParam), new Function2<Result, String, Void>() {
            @Override
            public Void invoke(Result result, String response) {
                // Success is "OK" with or without JSON quotes. "RETRY" in either form, or an empty
                // response, is a failure. Any other text is logged and treated as success, so it
                // is not retried.
                if (result.isSuccess()) {
                    if (TextUtils.isEmpty(response)) {
                        callback.onResult(false, "responseNull");
                    } else if (response.equals("\"OK\"") || response.equals("OK")) {
                        callback.onResult(true, null);
                    } else if (response.equals("\"RETRY\"") || response.equals("RETRY")) {
                        callback.onResult(false, "responseRetry");
                    } else {
                        Log.w(TAG, "Unexpected result : " + response);
                        callback.onResult(true, null);
                    }
                } else {
                    // The HTTP status becomes the reason, for example "500". With no status,
                    // result code 65540 becomes "timeout" and anything else becomes
                    // "unavailableNetwork".
                    if (result.getHttpStatusCode() != 0) {
                        callback.onResult(false, Integer.toString(result.getHttpStatusCode()));
                    } else if (result.getCode() == 65540) {
                        callback.onResult(false, "timeout");
                    } else {
                        callback.onResult(false, "unavailableNetwork");
                    }
                }
                return null;
            }
        });
    }

    /**
     * A null list gives an empty array, and an empty reason returns the same list unchanged.
     * Otherwise each entry is rebuilt from its string form, so the input list is not modified. An
     * entry that fails to parse is skipped.
     */
    private JSONArray addRetryInfo(JSONArray logDataList, final String failReason) {
        final String RETRY_COUNT = "I_RetryCount";
        final String RETRY_REASON = "I_RetryReason";
        JSONArray retryList = new JSONArray();

        // if there is no list or reason
        if (logDataList == null) {
            return retryList;
        }
        if (TextUtils.isEmpty(failReason)) {
            return logDataList;
        }

        // add retry info
        int retryCount = 0;
        for (int i = 0; i < logDataList.length(); i++) {
            try {
                JSONObject temp = new JSONObject(logDataList.getJSONObject(i).toString());

                // The count starts at 1 and goes up by one on each failure: an entry already
                // holding 1 is stored with 2.
                if (temp.has(RETRY_COUNT)) {
                    retryCount = (int) temp.get(RETRY_COUNT) + 1;
                } else {
                    retryCount = 1;
                }

                temp.put(RETRY_COUNT, retryCount);
                temp.put(RETRY_REASON, failReason);

                retryList.put(temp);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retryList;
    }


    /**
     * Compresses the UTF-8 bytes of the string. On an I/O error the bytes written so far are
     * returned, not an exception.
     */
    private byte[] gzipCompress(String string) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        GZIPOutputStream gos = null;
        try {
            gos = new GZIPOutputStream(os);
            gos.write(string.getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (gos != null) {
                try {
                    // Closing finishes the gzip stream and writes its trailer. toByteArray must
                    // run after this, or the output would be an incomplete gzip stream.
                    gos.close();
                } catch (IOException e) {
                }
            }
        }
        return os.toByteArray();
    }

    @Override
    public String getKitName() {
        // Name this kit reports through ITransfer.
        return "Log";
    }

    /**
     * Same shape as SendCallback: a success flag plus a failure reason.
     */
    interface SendLogDataListener {
        void onSend(boolean success, String failReason);
    }

}
