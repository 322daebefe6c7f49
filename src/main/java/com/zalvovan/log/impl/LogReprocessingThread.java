/*
 * Retries log batches that failed to send, on a dedicated background HandlerThread. Callers post
 * work with reprocessLog (new failed logs) and start (begin draining). ReprocessingLogRetryHandler
 * handles both and drives a message loop: what 1 takes one batch out of two persistent QueueFiles,
 * what 3 gzips and POSTs it, and what 4 reads the response. After a failure the batch is written
 * back with retry fields and what 1 is posted again after a growing delay. The state field (0
 * idle, 1 send in flight, 2 waiting) decides whether new logs are sent at once or saved, and it
 * blocks a second drain while a send is pending. ReprocessingLogHandler holds the same flow with
 * named constants.
 */
package com.zalvovan.log.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.NetworkHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogReprocessingThread {

    /**
     * The handler is bound to handlerThread's looper, so handleMessage and every step it reaches
     * (queue file access, state and backoff changes) run on that one background thread, while the
     * public methods below only post messages.
     */
    private Handler handler;
    private HandlerThread handlerThread;

    public LogReprocessingThread() {
        handlerThread = new HandlerThread("NETMARBLES_SDK_LOG_REPROCESS_THREAD");
        // The thread must be started before getLooper is called, because HandlerThread.getLooper
        // returns a looper only once the started thread has created one.
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new ReprocessingLogRetryHandler(looper);
    }

    /**
     *  재전송 로그를 전송합니다.
     * @param logContextKey 로그 컨텍스트 키
     * @param logDataArray  로그 데이터 array
     */
    public void reprocessLog(final String logContextKey, final JSONArray logDataArray) {
        // The array travels as its JSON string inside the Bundle and is parsed again on the
        // handler thread; a null logDataArray throws here, on the caller's thread, before anything
        // is posted.
        Bundle messageBundle = new Bundle();
        messageBundle.putString("logContextKey", logContextKey);
        messageBundle.putString("logDataArray", logDataArray.toString());
        Message msg = new Message();
        // what 2 is routed to reprocessLog2, which either sends the batch at once or saves it,
        // depending on the handler state.
        msg.what = 2;
        msg.setData(messageBundle);
        handler.sendMessage(msg);
    }

    /**
     * Posts what 1 (startReprocessingLog2). The handler starts in state 2, so the first start
     * drains whatever earlier runs left in the queue files; in state 0 or 1 the request is only
     * logged.
     */
    public void start() {
        Message msg = new Message();
        msg.what = 1;
        handler.sendMessage(msg);
    }

    /**
     * Owns the retry state machine. Its fields are read and written from its message handlers, and
     * the network callback hands results back by posting what 4 instead of touching them directly.
     */
    private class ReprocessingLogRetryHandler extends Handler {

        /**
         * waitTime is the delay in seconds before the next drain after a failure or success;
         * waitCount counts how many times it has grown, from 0 to 4.
         */
        private int waitCount = 0;
        private int waitTime = 15;

        // 0: not running, 1: running, 2: wait
        private int reprocessingLogState = 2;

        /**
         * The origin file holds entries saved under the key "origin" unchanged; the diet file
         * holds entries of every other key, each tagged with I_NMLogContextKey so a drain can
         * regroup them by key.
         */
        private QueueFile originQueueFile = new QueueFile("ZalvovanOrigin_Fail_Log");
        private QueueFile dietQueueFile = new QueueFile("ZalvovanDiet_Fail_Log");

        private ReprocessingLogRetryHandler(Looper looper) {
            super(looper);
        }

        /**
         * Message codes: 1 drains one batch, 2 accepts new failed logs, 3 sends a batch, 4 handles
         * a send result. Any other code is logged and passed to Handler's default handling.
         */
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 2:
                    Bundle reprocessLogBundle = msg.getData();
                    reprocessLog2(reprocessLogBundle);
                    break;
                case 1:
                    startReprocessingLog2();
                    break;
                case 3:
                    Bundle sendLogBundle = msg.getData();
                    sendProcessingLog2(sendLogBundle);
                    break;
                case 4:
                    Bundle responseLogBundle = msg.getData();
                    responseProcessingLog2(responseLogBundle);
                    break;
                default:
                    Log.w("LogReprocessingThread", "not available message");
                    super.handleMessage(msg);
                    break;
            }
        }

        /**
         * Builds at most one batch of up to getSendLogCount entries from the queue files and posts
         * it as what 3, or switches to state 0 when both files are empty.
         */
        private void startReprocessingLog2() {

            // Runs only in state 2; in state 1 a batch is already in flight, so a second drain is
            // refused with a warning instead of sending overlapping batches.
            if (reprocessingLogState == 2) {

                JSONArray sendLogArray = new JSONArray();
                // "origin" serves two roles: it is the key sent with an origin batch, and in the
                // diet loop it marks that no key has been chosen yet.
                String logContextKey = "origin";
                int fileOriginLogSize = originQueueFile.size();
                // The origin file is drained first, and the diet file only when origin is empty,
                // so one batch never mixes entries from both files.
                if (fileOriginLogSize != 0) {
                    for (int i = 0; i < fileOriginLogSize; ++i) {
                        try {
                            // An entry leaves the file as soon as it joins the batch; until the
                            // response arrives it exists only in the batch, and onSendFailed2
                            // writes it back if sending fails.
                            JSONObject logObj = originQueueFile.peek();
                            if (logObj != null) {
                                sendLogArray.put(logObj);
                                originQueueFile.remove();
                            }
                        } catch (Exception e) {
                            // A queue file error ends the loop, and the entries already collected
                            // are still sent.
                            e.printStackTrace();

                            break;
                        }

                        // Cap on batch size: with getSendLogCount 3 and 5 origin entries, the
                        // first three are sent now and the other two wait for the next drain.
                        if (LogConfiguration.getSendLogCount() <= sendLogArray.length()) {
                            break;
                        }
                    }
                } else {
                    int fileDietLogSize = dietQueueFile.size();
                    if (fileDietLogSize != 0) {
                        for (int i = 0; i < fileDietLogSize; ++i) {
                            try {
                                JSONObject logObj = dietQueueFile.peek();
                                if (logObj != null) {
                                    // The first diet entry fixes the batch key. For stored keys A,
                                    // A, B, both A entries are sent and the loop stops at B, which
                                    // stays in the file for a later drain.
                                    if (logContextKey.equals("origin")) {
                                        // An entry without the tag makes getString throw; the
                                        // catch ends the loop and that entry stays in the file.
                                        logContextKey = logObj.getString("I_NMLogContextKey");
                                        // The tag is stripped before sending because
                                        // sendProcessingLog2 puts the key once at the top level of
                                        // the request body.
                                        logObj.remove("I_NMLogContextKey");
                                        sendLogArray.put(logObj);
                                        dietQueueFile.remove();
                                    } else {
                                        String currentLogContextKey = logObj.getString("I_NMLogContextKey");
                                        if (logContextKey.equals(currentLogContextKey)) {
                                            logObj.remove("I_NMLogContextKey");
                                            sendLogArray.put(logObj);
                                            dietQueueFile.remove();
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                                break;
                            }

                            if (LogConfiguration.getSendLogCount() <= sendLogArray.length()) {
                                break;
                            }
                        }
                    } else {
                        Log.v("LogReprocessingThread", "saved fail log is null or empty");
                    }
                }

                // A non-empty batch sets state 1 and is sent right away. An empty result sets
                // state 0 and schedules no further drain, so the next reprocessLog2 call sends its
                // batch directly.
                if (sendLogArray.length() > 0) {
                    changeReprocessingLogState2(1);

                    Bundle bundle = new Bundle();
                    bundle.putString("logDataArray", sendLogArray.toString());
                    bundle.putString("logContextKey", logContextKey);
                    Message message = new Message();
                    message.what = 3;
                    message.setData(bundle);
                    sendMessage(message);
                } else {
                    changeReprocessingLogState2(0);
                }
            } else {
                Log.w("LogReprocessingThread", "wrong state (reprocessingLogState : " + reprocessingLogState + ")");
            }
        }

        /**
         * In state 0 nothing is saved or in flight, so the new batch goes straight to sending
         * without touching the files. In states 1 and 2 it is saved, so it goes out in a later
         * drain after entries already waiting.
         */
        private void reprocessLog2(Bundle reprocessLogBundle) {
            if (reprocessingLogState == 0) {
                changeReprocessingLogState2(1);
                Message message = new Message();
                message.what = 3;
                message.setData(reprocessLogBundle);
                this.sendMessage(message);
            } else {
                boolean isSaved = saveLog2(reprocessLogBundle);
                if (!isSaved)
                    Log.e("LogReprocessingThread", "save log failed.");
            }
        }

        /**
         * Appends a batch to the queue file chosen by its key. Returns false when the key or data
         * is empty or the data cannot be read. In state 0 the batch is handed to reprocessLog2
         * instead and true is returned.
         */
        private boolean saveLog2(Bundle saveLogBundle) {

            if (reprocessingLogState == 2) {

                // Size trimming happens only in state 2 and before the add. Example: with
                // getSaveLogMaxSize 100 and getRemoveLogSize 20, a diet file of 101 entries drops
                // 20 to 81 before the new entries are added.
                int fileDietLogSize = dietQueueFile.size();
                if (fileDietLogSize > LogConfiguration.getSaveLogMaxSize()) {
                    Log.w("LogReprocessingThread", "give up send diet log");
                    removeLog2(dietQueueFile, LogConfiguration.getRemoveLogSize());
                }

                int fileOriginLogSize = originQueueFile.size();
                if (fileOriginLogSize > LogConfiguration.getSaveLogMaxSize()) {
                    Log.w("LogReprocessingThread", "give up send origin log");
                    removeLog2(originQueueFile, LogConfiguration.getRemoveLogSize());
                }

                String logContextKey = saveLogBundle.getString("logContextKey");
                String logDataArray = saveLogBundle.getString("logDataArray");

                // The key is checked first, so a batch with neither key nor data is reported as a
                // key failure.
                if (TextUtils.isEmpty(logContextKey)) {
                    Log.w("LogReprocessingThread", "saveLog is fail : logContextKey is null or empty");
                    return false;
                }

                if (TextUtils.isEmpty(logDataArray)) {
                    Log.w("LogReprocessingThread", "saveLog is fail : logDataArray is null or empty");
                    return false;
                }

                /**
                 * Log Data 파싱
                 */
                try {
                    JSONArray logArray = new JSONArray(logDataArray);
                    for (int i = 0; i < logArray.length(); ++i) {
                        JSONObject logObj = logArray.getJSONObject(i);
                        // Origin entries are stored as they are; any other key is written into the
                        // entry so the diet file can hold batches of many keys in one queue.
                        if (logContextKey.equals("origin")) {
                            originQueueFile.add(logObj);
                        } else {
                            logObj.put("I_NMLogContextKey", logContextKey);
                            dietQueueFile.add(logObj);
                        }
                    }
                    Log.d("LogReprocessingThread", "save logContextKey: " + logContextKey);
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else if (reprocessingLogState == 1) {
                String logContextKey = saveLogBundle.getString("logContextKey");
                String logDataArray = saveLogBundle.getString("logDataArray");

                if (TextUtils.isEmpty(logContextKey)) {
                    Log.w("LogReprocessingThread", "saveLog is fail : logContextKey is null or empty");
                    return false;
                }

                if (TextUtils.isEmpty(logDataArray)) {
                    Log.w("LogReprocessingThread", "saveLog is fail : logDataArray is null or empty");
                    return false;
                }

                try {
                    JSONArray logArray = new JSONArray(logDataArray);
                    for (int i = 0; i < logArray.length(); ++i) {
                        JSONObject logObj = logArray.getJSONObject(i);
                        if (logContextKey.equals("origin")) {
                            originQueueFile.add(logObj);
                        } else {
                            logObj.put("I_NMLogContextKey", logContextKey);
                            dietQueueFile.add(logObj);
                        }
                    }
                    Log.d("LogReprocessingThread", "save logContextKey: " + logContextKey);
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                // Reached in state 0. reprocessLog2 then moves to state 1 and posts the bundle as
                // what 3, so the batch is sent instead of stored.
                reprocessLog2(saveLogBundle);
            }

            return true;
        }

        /**
         * Wraps the batch in a request body, gzips it and POSTs it to the configured log URL; the
         * result comes back through the callback as what 4.
         */
        private void sendProcessingLog2(Bundle sendLogBundle) {
            String logDataArray = sendLogBundle.getString("logDataArray");
            // These early returns send nothing and leave the state unchanged.
            if (TextUtils.isEmpty(logDataArray)) {
                Log.e("LogReprocessingThread", "send reprocessing log is failed: logDataArray is null");
                return;
            }

            JSONArray logDataJSONArray;
            try {
                logDataJSONArray = new JSONArray(logDataArray);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("LogReprocessingThread", "send reprocessing log is failed: json parse error");
                return;
            }

            final String logContextKey = sendLogBundle.getString("logContextKey");
            if (TextUtils.isEmpty(logContextKey)) {
                Log.e("LogReprocessingThread", "send processing log is failed: logContextKey is null");
                return;
            }

            String baseUrl = LogConfiguration.getLogUrl();
            // A missing URL is treated as a network failure, so the batch is saved back and a
            // delayed drain is scheduled, as it would be for a failed request.
            if (TextUtils.isEmpty(baseUrl)) {
                onSendFailed2(logContextKey, logDataArray, "unavailableNetwork");
                return;
            }

            baseUrl += "/";

            // Header fields of the request body; the zero and fixed values are sent as written,
            // and I_LogDes carries the batch entries.
            final JSONObject plataBody = new JSONObject();
            try {
                plataBody.put("I_LogId", 0);
                plataBody.put("I_LogDetailId", 0);
                plataBody.put("I_PCSeq", 0);
                plataBody.put("I_PID", SessionImpl.getInstance().getPlayerID());
                plataBody.put("I_GameCode", "netmarbles");
                plataBody.put("I_ConnectIP", "0");

                // I_RequestTime is the batch time as device-local text with a colon before the
                // milliseconds.
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);

                Date plataLogDate = Calendar.getInstance().getTime();
                String plataLogTime = formatter.format(plataLogDate);
                plataBody.put("I_RequestTime", plataLogTime);
                plataBody.put("I_LogDes", logDataJSONArray);

                // Add UTC timestamp
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    // Formatting and parsing with the same UTC zone and millisecond pattern maps
                    // back to the same instant, so I_NMRequestTime equals plataLogDate's epoch
                    // milliseconds.
                    long timestamp = formatter.parse(formatter.format(plataLogDate)).getTime();
                    plataBody.put("I_NMRequestTime", timestamp);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Origin batches carry no key field; any other key goes here once, having been
                // removed from each entry during the drain.
                if (!logContextKey.equals("origin")) {
                    plataBody.put("I_NMLogContextKey", logContextKey);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final String LOG_TYPE = "Log";

            // The retry count and multiplier are passed to NetworkHelper and are separate from the
            // waitTime delay this handler applies after a failed result.
            final NetworkHelper<String> networkHelper = new NetworkHelper<>(baseUrl, "POST", NetworkHelper.getCONVERTER_STRING());
            networkHelper.addHeader("Content-Encoding", "gzip");
            networkHelper.addHeader("Content-type", "application/octet-stream");
            networkHelper.setRequestQueueTag(LOG_TYPE);
            networkHelper.setRetryCount(2);
            networkHelper.setRetryMultiplier(2.0f);

            // The payload is the text "body=" followed by the JSON, gzipped as UTF-8 bytes to
            // match the Content-Encoding header.
            String body = "body=" + plataBody.toString();
            byte[] compressedContent = encodeToGZip2(body);

            // Log: REQUEST (SEND) -------------------------------------------------------------------------------
            Log.v("LogReprocessingThread", "Request sendRetryLog" + "\n" + "body : " + body);
            // Log: Request -------------------------------------------------------------------------------

            // Request log api
            networkHelper.execute(compressedContent, new Function2<Result, String, Void>() {
                // Copies the result into a Bundle and posts what 4, so the response is handled on
                // the handler thread. It carries the original logDataArray string, so a failure
                // re-saves the batch as it was sent, without the body wrapper.
                @Override
                public Void invoke(Result result, String response) {
                    Log.d("LogReprocessingThread", "sendRetryLog, result: " + result.toString());
                    Log.d("LogReprocessingThread", "sendRetryLog, response: " + response);

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isSuccess", result.isSuccess());
                    bundle.putInt("resultCode", result.getCode());
                    bundle.putInt("httpStatusCode", result.getHttpStatusCode());
                    // A null response is stored as an empty string, and responseProcessingLog2
                    // treats it as "responseNull".
                    if (!TextUtils.isEmpty(response)) {
                        bundle.putString("response", response);
                    } else {
                        bundle.putString("response", "");
                    }

                    bundle.putString("logContextKey", logContextKey);
                    bundle.putString("logDataArray", logDataArray);
                    Message msg = new Message();
                    msg.what = 4;
                    msg.setData(bundle);
                    ReprocessingLogRetryHandler.this.sendMessage(msg);
                    return null;
                }
            });
        }

        /**
         * Maps a send result to success or to a failure reason. A successful result counts as a
         * send only when the response reads OK and a key is present; every other case goes to
         * onSendFailed2.
         */
        private void responseProcessingLog2(Bundle bundle) {
            boolean isSuccess = bundle.getBoolean("isSuccess");
            int resultCode = bundle.getInt("resultCode");
            int httpStatusCode = bundle.getInt("httpStatusCode");
            String response = bundle.getString("response");

            String logContextKey = bundle.getString("logContextKey");
            String logDataArray = bundle.getString("logDataArray");

            if (isSuccess) {
                if (TextUtils.isEmpty(response)) {
                    onSendFailed2(logContextKey, logDataArray, "responseNull");
                } else if (response.equals("\"OK\"") || response.equals("OK")) {
                    // Without a key the batch cannot be routed, so it fails as "unknown". saveLog2
                    // then rejects the empty key, and the batch is not stored again.
                    if (!TextUtils.isEmpty(logContextKey)) {
                        onSendSuccess2();
                    } else {
                        Log.e("LogReprocessingThread", "responseProcess failed: logContextKey is null");
                        onSendFailed2(logContextKey, logDataArray, "unknown");
                    }
                } else if (response.equals("\"RETRY\"") || response.equals("RETRY")) {
                    onSendFailed2(logContextKey, logDataArray, "responseRetry");
                } else {
                    Log.w("LogReprocessingThread", "Unexpected result : " + response);
                    onSendFailed2(logContextKey, logDataArray, "unexpectedResponse");
                }
            } else {
                // WS fail
                if (httpStatusCode != 0) {
                    onSendFailed2(logContextKey, logDataArray, Integer.toString(httpStatusCode));
                } else {
                    // With no HTTP status, a result code of 65540 is recorded as "timeout" and any
                    // other code as "unavailableNetwork".
                    if (resultCode == 65540) {
                        onSendFailed2(logContextKey, logDataArray, "timeout");
                    } else {
                        onSendFailed2(logContextKey, logDataArray, "unavailableNetwork");
                    }
                }
            }
        }

        /**
         * Stamps every entry with retry data, saves the batch back, raises the delay and schedules
         * the next drain. The batch is saved whether the delay has reached its cap or not.
         */
        private void onSendFailed2(String logContextKey, String logDataArray, String reason) {
            if (TextUtils.isEmpty(logDataArray)) {
                Log.e("LogReprocessingThread", "cannot save log: logDataArray is null or empty");
            } else {
                try {
                    JSONArray logDataJSONArray = new JSONArray(logDataArray);
                    JSONArray logDatasJSONArray = new JSONArray();

                    for (int i = 0; i < logDataJSONArray.length(); ++i) {
                        JSONObject logDataObj = logDataJSONArray.getJSONObject(i);

                        // Retry count example: an entry without I_RetryCount gets 1, and one
                        // carrying 2 gets 3. I_RetryReason is overwritten with the latest reason.
                        int retryCount = 1;
                        if (logDataObj.has("I_RetryCount"))
                            retryCount = logDataObj.getInt("I_RetryCount") + 1;
                        logDataObj.put("I_RetryCount", retryCount);
                        logDataObj.put("I_RetryReason", reason);

                        logDatasJSONArray.put(logDataObj);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("logContextKey", logContextKey);
                    bundle.putString("logDataArray", logDatasJSONArray.toString());

                    // The return value is ignored. In state 1 saveLog2 queues the batch again,
                    // with diet entries re-tagged with their key.
                    saveLog2(bundle);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("LogReprocessingThread", "cannot save log: logDataArray is not json format");
                }
            }

            // wait time grows threefold per failure, up to 4 times
            if (waitCount < 4) {
                // Each growth triples the delay: 15 to 45, 135, 405, then 1215 seconds. After four
                // failures waitCount is 4, and later failures keep 1215.
                ++waitCount;
                waitTime = waitTime + (waitTime * 2);
            }

            Log.d("LogReprocessingThread", "onSendFailed, wait time (sec): " + waitTime);

            Message msg = new Message();
            msg.what = 1;
            // The delay is in milliseconds, so 1215 s becomes 1,215,000 ms, well within int range.
            this.sendMessageDelayed(msg, waitTime * 1000);

            // State 2 is set after posting. The delayed what 1 cannot run before this method
            // returns on the same thread, so it finds state 2 and drains.
            changeReprocessingLogState2(2);
        }

        /**
         * The sent batch already left the queue files during the drain, so success only resets the
         * backoff and schedules the next drain.
         */
        private void onSendSuccess2() {
            if (waitTime != 15)
                Log.d("LogReprocessingThread", "onSendSuccess, wait time change: " + waitTime + "->15");
            else
                Log.d("LogReprocessingThread", "onSendSuccess");
            waitTime = 15;
            waitCount = 0;

            Message msg = new Message();
            msg.what = 1;
            // While the files hold entries, drains repeat every 15 s. The cycle stops when a drain
            // finds both files empty and sets state 0.
            this.sendMessageDelayed(msg, waitTime * 1000);

            changeReprocessingLogState2(2);
        }

        /**
         * Removes up to removeLogSize entries, clamped to the file's size. For example, 3 stored
         * entries with removeLogSize 10 give 3 removals. A failing remove stops the loop.
         */
        private void removeLog2(QueueFile queueFile, int removeLogSize) {
            int queueFileSize = queueFile.size();
            if (queueFileSize <= removeLogSize)
                removeLogSize = queueFileSize;

            for (int i = 0; i < removeLogSize; ++i) {
                try {
                    queueFile.remove();
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        /**
         * All state changes go through here, so each transition is logged with its old and new
         * value.
         */
        private void changeReprocessingLogState2(int state) {
            Log.d("LogReprocessingThread", "reprocessing log state change: " + reprocessingLogState + "->" + state);
            reprocessingLogState = state;
        }

        /**
         * gzip 을 이용한 데이터 압축
         * @param logData 압축할 String 데이터
         * @return gzip 압축된 데이터 byte[]
         */
        private byte[] encodeToGZip2(String logData) {
            // Closing the gzip stream writes the gzip trailer, so toByteArray is read after close.
            // If writing fails, the exception is printed and the bytes written so far are
            // returned, possibly none.
            GZIPOutputStream gzipOutputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                gzipOutputStream.write(logData.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (gzipOutputStream != null) {
                    try {
                        gzipOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return byteArrayOutputStream.toByteArray();
        }
    }

    /**
     * Handles messages 1 to 4 with the same states, backoff and queue file names as
     * ReprocessingLogRetryHandler, and uses named constants for keys, states, file names and
     * growth.
     */
    private class ReprocessingLogHandler extends Handler {
        // Generally, if the response is not received, the request multiplies by M (with M ≧ 2)
        private static final int WAIT_MULTIPLIER = 2;
        /**
         * Caps the number of delay increases. Since waitTime + waitTime * WAIT_MULTIPLIER triples
         * the delay, it runs 15, 45, 135, 405, 1215 seconds and stays there.
         */
        private static final int MAX_WAIT_COUNT = 4;

        /**
         * LOG_CONTEXT_KEY tags diet entries in the file. DEFAULT_LOG_CONTEXT_KEY marks origin
         * batches and, during a diet drain, means no key has been chosen yet.
         */
        private static final String LOG_CONTEXT_KEY = "I_NMLogContextKey";
        private static final String DEFAULT_LOG_CONTEXT_KEY = "origin";

        /**
         * These names are the same strings ReprocessingLogRetryHandler passes to QueueFile.
         */
        private static final String FILENAME_ORIGIN_LOG = "ZalvovanOrigin_Fail_Log";
        private static final String FILENAME_DIET_LOG = "ZalvovanDiet_Fail_Log";

        // 로그 전송 상태
        static final int STATE_NOT_RUNNING = 0;
        /**
         * The STATE_* values equal the 0, 1 and 2 codes: 0 with nothing stored or in flight, 1
         * with a batch in flight, 2 waiting for the next drain.
         */
        static final int STATE_RUNNING = 1;
        static final int STATE_WAIT = 2;

        /**
         * waitTime is the delay in seconds before the next drain; waitCount counts its increases
         * up to MAX_WAIT_COUNT.
         */
        private int waitCount = 0;
        private int waitTime = 15;

        private int reprocessingLogState = STATE_WAIT;

        /**
         * Origin entries are stored unchanged; diet entries carry LOG_CONTEXT_KEY so drains can
         * group them by key.
         */
        private QueueFile originQueueFile = new QueueFile(FILENAME_ORIGIN_LOG);
        private QueueFile dietQueueFile = new QueueFile(FILENAME_DIET_LOG);

        private ReprocessingLogHandler(Looper looper) {
            super(looper);
        }

        /**
         * 1 drains a batch, 2 accepts new failed logs, 3 sends, 4 handles the send result; other
         * codes are logged and passed to super.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    Bundle reprocessLogBundle = msg.getData();
                    reprocessLog(reprocessLogBundle);
                    break;
                case 1:
                    startReprocessingLog();
                    break;
                case 3:
                    Bundle sendLogBundle = msg.getData();
                    sendProcessingLog(sendLogBundle);
                    break;
                case 4:
                    Bundle responseLogBundle = msg.getData();
                    responseProcessingLog(responseLogBundle);
                    break;
                default:
                    Log.w("LogReprocessingThread", "not available message");
                    super.handleMessage(msg);
                    break;
            }
        }

        /**
         * Drains only in STATE_WAIT. It takes up to getSendLogCount entries, from origin first and
         * from diet only when origin is empty, then posts them as what 3 or moves to
         * STATE_NOT_RUNNING.
         */
        private void startReprocessingLog() {
            if (reprocessingLogState == STATE_WAIT) {

                JSONArray sendLogArray = new JSONArray();
                String logContextKey = DEFAULT_LOG_CONTEXT_KEY;
                int fileOriginLogSize = originQueueFile.size();
                if (fileOriginLogSize != 0) {
                    for (int i = 0; i < fileOriginLogSize; ++i) {
                        try {
                            JSONObject logObj = originQueueFile.peek();
                            if (logObj != null) {
                                sendLogArray.put(logObj);
                                originQueueFile.remove();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }

                        if (LogConfiguration.getSendLogCount() <= sendLogArray.length())
                            break;
                    }
                } else {
                    int fileDietLogSize = dietQueueFile.size();
                    if (fileDietLogSize != 0) {
                        for (int i = 0; i < fileDietLogSize; ++i) {
                            try {
                                JSONObject logObj = dietQueueFile.peek();
                                if (logObj != null) {
                                    // The first diet entry sets the batch key; the loop stops at
                                    // the first entry with a different key, leaving it in the
                                    // file.
                                    if (logContextKey.equals(DEFAULT_LOG_CONTEXT_KEY)) {
                                        logContextKey = logObj.getString(LOG_CONTEXT_KEY);
                                        logObj.remove(LOG_CONTEXT_KEY);
                                        sendLogArray.put(logObj);
                                        dietQueueFile.remove();
                                    } else {
                                        String currentLogContextKey = logObj.getString(LOG_CONTEXT_KEY);
                                        if (logContextKey.equals(currentLogContextKey)) {
                                            logObj.remove(LOG_CONTEXT_KEY);
                                            sendLogArray.put(logObj);
                                            dietQueueFile.remove();
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }

                            if (LogConfiguration.getSendLogCount() <= sendLogArray.length())
                                break;
                        }
                    } else {
                        Log.v("LogReprocessingThread", "saved fail log is null or empty");
                    }
                }

                // A batch is sent at once in STATE_RUNNING. With nothing to send no drain is
                // scheduled, and the next reprocessLog call sends directly.
                if (sendLogArray.length() > 0) {
                    changeReprocessingLogState(STATE_RUNNING);

                    Bundle bundle = new Bundle();
                    bundle.putString("logDataArray", sendLogArray.toString());
                    bundle.putString("logContextKey", logContextKey);
                    Message message = new Message();
                    message.what = 3;
                    message.setData(bundle);
                    sendMessage(message);
                } else {
                    changeReprocessingLogState(STATE_NOT_RUNNING);
                }
            } else {
                Log.w("LogReprocessingThread", "wrong state (reprocessingLogState : " + reprocessingLogState + ")");
            }
        }

        /**
         * In STATE_NOT_RUNNING the batch goes straight to sending; otherwise it is saved so it
         * follows entries already waiting.
         */
        private void reprocessLog(Bundle reprocessLogBundle) {
            if (reprocessingLogState == STATE_NOT_RUNNING) {
                changeReprocessingLogState(STATE_RUNNING);
                Message message = new Message();
                message.what = 3;
                message.setData(reprocessLogBundle);
                this.sendMessage(message);
            } else {
                boolean isSaved = saveLog(reprocessLogBundle);
                if (!isSaved) {
                    Log.e("LogReprocessingThread", "save log failed.");
                }
            }
        }

        /**
         * Queues the batch by key and returns false on an empty key, empty data or a read error.
         * In STATE_NOT_RUNNING it forwards to reprocessLog and returns true.
         */
        private boolean saveLog(Bundle saveLogBundle) {
            if (reprocessingLogState == STATE_WAIT) {
                int fileDietLogSize = dietQueueFile.size();
                // Trimming only in STATE_WAIT and before the add: with max 100 and remove size 20,
                // a file of 101 drops to 81.
                if (fileDietLogSize > LogConfiguration.getSaveLogMaxSize()) {
                    Log.w("LogReprocessingThread", "give up send diet log");
                    removeLog(dietQueueFile, LogConfiguration.getRemoveLogSize());
                }

                int fileOriginLogSize = originQueueFile.size();
                if (fileOriginLogSize > LogConfiguration.getSaveLogMaxSize()) {
                    Log.w("LogReprocessingThread", "give up send origin log");
                    removeLog(originQueueFile, LogConfiguration.getRemoveLogSize());
                }

                String logContextKey = saveLogBundle.getString("logContextKey");
                String logDataArray = saveLogBundle.getString("logDataArray");

                if (TextUtils.isEmpty(logContextKey)) {
                    Log.w("LogReprocessingThread", "saveLog is fail : logContextKey is null or empty");
                    return false;
                }

                if (TextUtils.isEmpty(logDataArray)) {
                    Log.w("LogReprocessingThread", "saveLog is fail : logDataArray is null or empty");
                    return false;
                }

                try {
                    JSONArray logArray = new JSONArray(logDataArray);
                    for (int i = 0; i < logArray.length(); ++i) {
                        JSONObject logObj = logArray.getJSONObject(i);
                        if (logContextKey.equals(DEFAULT_LOG_CONTEXT_KEY)) {
                            originQueueFile.add(logObj);
                        } else {
                            logObj.put(LOG_CONTEXT_KEY, logContextKey);
                            dietQueueFile.add(logObj);
                        }
                    }
                    Log.d("LogReprocessingThread", "save logContextKey: " + logContextKey);
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else if (reprocessingLogState == STATE_RUNNING) {
                String logContextKey = saveLogBundle.getString("logContextKey");
                String logDataArray = saveLogBundle.getString("logDataArray");

                if (TextUtils.isEmpty(logContextKey)) {
                    Log.w("LogReprocessingThread", "saveLog is fail : logContextKey is null or empty");
                    return false;
                }

                if (TextUtils.isEmpty(logDataArray)) {
                    Log.w("LogReprocessingThread", "saveLog is fail : logDataArray is null or empty");
                    return false;
                }

                try {
                    JSONArray logArray = new JSONArray(logDataArray);
                    for (int i = 0; i < logArray.length(); ++i) {
                        JSONObject logObj = logArray.getJSONObject(i);
                        if (logContextKey.equals(DEFAULT_LOG_CONTEXT_KEY)) {
                            originQueueFile.add(logObj);
                        } else {
                            logObj.put(LOG_CONTEXT_KEY, logContextKey);
                            dietQueueFile.add(logObj);
                        }
                    }
                    Log.d("LogReprocessingThread", "save logContextKey: " + logContextKey);
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                // In STATE_NOT_RUNNING, reprocessLog switches to STATE_RUNNING and posts the batch
                // for sending.
                reprocessLog(saveLogBundle);
            }

            return true;
        }

        /**
         * Builds the request body around the batch, gzips it and POSTs it; the result returns
         * through the callback as what 4. Empty or unreadable input returns without changing
         * state.
         */
        private void sendProcessingLog(Bundle sendLogBundle) {
            String logDataArray = sendLogBundle.getString("logDataArray");
            if (TextUtils.isEmpty(logDataArray)) {
                Log.e("LogReprocessingThread", "send reprocessing log is failed: logDataArray is null");
                return;
            }

            JSONArray logDataJSONArray;
            try {
                logDataJSONArray = new JSONArray(logDataArray);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("LogReprocessingThread", "send reprocessing log is failed: json parse error");
                return;
            }

            final String logContextKey = sendLogBundle.getString("logContextKey");
            if (TextUtils.isEmpty(logContextKey)) {
                Log.e("LogReprocessingThread", "send processing log is failed: logContextKey is null");
                return;
            }

            String baseUrl = LogConfiguration.getLogUrl();
            // An empty URL counts as "unavailableNetwork", so the batch is saved back and a
            // delayed drain is scheduled.
            if (TextUtils.isEmpty(baseUrl)) {
                onSendFailed(logContextKey, logDataArray, "unavailableNetwork");
                return;
            }

            baseUrl += "/";

            final JSONObject plataBody = new JSONObject();
            try {
                plataBody.put("I_LogId", 0);
                plataBody.put("I_LogDetailId", 0);
                plataBody.put("I_PCSeq", 0);
                plataBody.put("I_PID", SessionImpl.getInstance().getPlayerID());
                plataBody.put("I_GameCode", "netmarbles");
                plataBody.put("I_ConnectIP", "0");

                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);

                Date plataLogDate = Calendar.getInstance().getTime();
                String plataLogTime = formatter.format(plataLogDate);
                plataBody.put("I_RequestTime", plataLogTime);
                plataBody.put("I_LogDes", logDataJSONArray);

                // Add UTC timestamp
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    // The UTC format and parse round trip gives the epoch milliseconds of
                    // plataLogDate.
                    long timestamp = formatter.parse(formatter.format(plataLogDate)).getTime();
                    plataBody.put("I_NMRequestTime", timestamp);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The key is sent once at the top level, except for origin batches.
                if (!logContextKey.equals(DEFAULT_LOG_CONTEXT_KEY)) {
                    plataBody.put(LOG_CONTEXT_KEY, logContextKey);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final String LOG_TYPE = "Log";

            final NetworkHelper<String> networkHelper = new NetworkHelper<>(baseUrl, "POST", NetworkHelper.getCONVERTER_STRING());
            networkHelper.addHeader("Content-Encoding", "gzip");
            networkHelper.addHeader("Content-type", "application/octet-stream");
            networkHelper.setRequestQueueTag(LOG_TYPE);
            networkHelper.setRetryCount(2);
            networkHelper.setRetryMultiplier(2.0f);

            String body = "body=" + plataBody.toString();
            byte[] compressedContent = encodeToGZip(body);

            // Log: REQUEST (SEND) -------------------------------------------------------------------------------
            Log.v("LogReprocessingThread", "Request sendRetryLog" + "\n" + "body : " + body);
            // Log: Request -------------------------------------------------------------------------------

            // Request log api
            networkHelper.execute(compressedContent, new Function2<Result, String, Void>() {
                // Packs the result, the original batch string and the key into a Bundle and posts
                // what 4, so the response is processed on the handler thread.
                @Override
                public Void invoke(Result result, String response) {
                    Log.d("LogReprocessingThread", "sendRetryLog, result: " + result.toString());
                    Log.d("LogReprocessingThread", "sendRetryLog, response: " + response);

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isSuccess", result.isSuccess());
                    bundle.putInt("resultCode", result.getCode());
                    bundle.putInt("httpStatusCode", result.getHttpStatusCode());
                    if (!TextUtils.isEmpty(response)) {
                        bundle.putString("response", response);
                    } else {
                        bundle.putString("response", "");
                    }

                    bundle.putString("logContextKey", logContextKey);
                    bundle.putString("logDataArray", logDataArray);
                    Message msg = new Message();
                    msg.what = 4;
                    msg.setData(bundle);
                    ReprocessingLogHandler.this.sendMessage(msg);
                    return null;
                }
            });
        }

        /**
         * Success requires an OK response (quoted or bare) and a non-empty key; everything else
         * becomes a failure with a reason.
         */
        private void responseProcessingLog(Bundle bundle) {
            boolean isSuccess = bundle.getBoolean("isSuccess");
            int resultCode = bundle.getInt("resultCode");
            int httpStatusCode = bundle.getInt("httpStatusCode");
            String response = bundle.getString("response");

            String logContextKey = bundle.getString("logContextKey");
            String logDataArray = bundle.getString("logDataArray");

            if (isSuccess) {
                if (TextUtils.isEmpty(response)) {
                    onSendFailed(logContextKey, logDataArray, "responseNull");
                } else if (response.equals("\"OK\"") || response.equals("OK")) {
                    if (!TextUtils.isEmpty(logContextKey)) {
                        onSendSuccess();
                    } else {
                        Log.e("LogReprocessingThread", "responseProcess failed: logContextKey is null");
                        onSendFailed(logContextKey, logDataArray, "unknown");
                    }
                } else if (response.equals("\"RETRY\"") || response.equals("RETRY")) {
                    onSendFailed(logContextKey, logDataArray, "responseRetry");
                } else {
                    Log.w("LogReprocessingThread", "Unexpected result : " + response);
                    onSendFailed(logContextKey, logDataArray, "unexpectedResponse");
                }
            } else {
                // WS fail
                if (httpStatusCode != 0) {
                    onSendFailed(logContextKey, logDataArray, Integer.toString(httpStatusCode));
                } else {
                    // With HTTP status 0, result code 65540 gives "timeout" and any other code
                    // gives "unavailableNetwork".
                    if (resultCode == 65540) {
                        onSendFailed(logContextKey, logDataArray, "timeout");
                    } else {
                        onSendFailed(logContextKey, logDataArray, "unavailableNetwork");
                    }
                }
            }
        }

        /**
         * Adds I_RetryCount and I_RetryReason to each entry, saves the batch back, grows the delay
         * and schedules a drain in STATE_WAIT.
         */
        private void onSendFailed(String logContextKey, String logDataArray, String reason) {
            if (TextUtils.isEmpty(logDataArray)) {
                Log.e("LogReprocessingThread", "cannot save log: logDataArray is null or empty");
            } else {
                try {
                    JSONArray logDataJSONArray = new JSONArray(logDataArray);
                    JSONArray logDatasJSONArray = new JSONArray();

                    for (int i = 0; i < logDataJSONArray.length(); ++i) {
                        JSONObject logDataObj = logDataJSONArray.getJSONObject(i);

                        // An absent count becomes 1; an existing count goes up by one.
                        int retryCount = 1;
                        if (logDataObj.has("I_RetryCount"))
                            retryCount = logDataObj.getInt("I_RetryCount") + 1;
                        logDataObj.put("I_RetryCount", retryCount);
                        logDataObj.put("I_RetryReason", reason);

                        logDatasJSONArray.put(logDataObj);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("logContextKey", logContextKey);
                    bundle.putString("logDataArray", logDatasJSONArray.toString());

                    saveLog(bundle);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("LogReprocessingThread", "cannot save log: logDataArray is not json format");
                }
            }

            // Triples the delay for at most MAX_WAIT_COUNT failures, so it reaches 1215 seconds
            // and stays there.
            if (waitCount < MAX_WAIT_COUNT) {
                ++waitCount;
                waitTime = waitTime + (waitTime * WAIT_MULTIPLIER);
            }

            Log.d("LogReprocessingThread", "onSendFailed, wait time (sec): " + waitTime);

            Message msg = new Message();
            msg.what = 1;
            // The delayed what 1 runs after this method has set STATE_WAIT, so the drain is
            // allowed.
            this.sendMessageDelayed(msg, waitTime * 1000);

            changeReprocessingLogState(STATE_WAIT);
        }

        /**
         * Resets the delay to 15 s and waitCount to 0; the batch already left the files during the
         * drain.
         */
        private void onSendSuccess() {
            if (waitTime != 15)
                Log.d("LogReprocessingThread", "onSendSuccess, wait time change: " + waitTime + "->15");
            else
                Log.d("LogReprocessingThread", "onSendSuccess");
            waitTime = 15;
            waitCount = 0;

            Message msg = new Message();
            msg.what = 1;
            // Drains repeat every 15 s until one finds both files empty and sets
            // STATE_NOT_RUNNING.
            this.sendMessageDelayed(msg, (waitTime) * 1000);

            changeReprocessingLogState(STATE_WAIT);
        }

        /**
         * Removes at most removeLogSize entries, clamped to the file size: 3 entries with size 10
         * give 3 removals. An exception stops the loop.
         */
        private void removeLog(QueueFile queueFile, int removeLogSize) {
            int queueFileSize = queueFile.size();
            if (queueFileSize <= removeLogSize) {
                removeLogSize = queueFileSize;
            }
            for (int i = 0; i < removeLogSize; ++i) {
                try {
                    queueFile.remove();
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        /**
         * Logs each transition before assigning the new state.
         */
        private void changeReprocessingLogState(int state) {
            Log.d("LogReprocessingThread", "reprocessing log state change: " + reprocessingLogState + "->" + state);
            reprocessingLogState = state;
        }

        /**
         * gzip 을 이용한 데이터 압축
         *
         * @param logData 압축할 String 데이터
         * @return gzip 압축된 데이터 byte[]
         */
        private byte[] encodeToGZip(String logData) {
            // close() completes the gzip data, including its trailer, before toByteArray reads it.
            // On a write error the bytes written so far are returned.
            GZIPOutputStream gzipOutputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                gzipOutputStream.write(logData.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (gzipOutputStream != null) {
                    try {
                        gzipOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return byteArrayOutputStream.toByteArray();
        }
    }
}
