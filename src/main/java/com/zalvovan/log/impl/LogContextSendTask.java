/*
 * Sends one log context, game or platform as chosen by isGameLogContext, to the single-context
 * endpoint from a task on LogThread, and reports the result to the owning LogContextSender's
 * listener. run checks and bumps the retry counter kept on the sender, builds the JSON body and
 * posts it through NetworkHelper, passing a ResponseHandler that points back at this task. On
 * result code 1 the handler decrypts the returned key with the sender's decrypt, using the IV and
 * key that LogConfiguration gives for the response's postfix. On codes -4 and -5 it queues a new
 * task through sender.send if CommonLogManager still holds the same key. Every listener call goes
 * only to the side this task was made for.
 */
package com.zalvovan.log.impl;

import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.NetworkHelper;

import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LogContextSender.send(boolean, String, JSONObject) builds these tasks and puts them on
 * LogThread. The fields are fixed at construction, so a re-send is a new task rather than a rerun
 * of this one.
 */
class LogContextSendTask implements Runnable {

    /**
     * Owns the shared retryCount, the listener and decrypt; every task made by the same sender
     * reads and bumps the same counter.
     */
    final LogContextSender sender;
    /**
     * Selects which listener callbacks fire and which CommonLogManager key the response is checked
     * against.
     */
    final boolean isGameLogContext;
    final String logContextKey;
    final JSONObject logContext;

    LogContextSendTask(
            LogContextSender sender,
            boolean isGameLogContext,
            String logContextKey,
            JSONObject logContext) {

        this.sender = sender;
        this.isGameLogContext = isGameLogContext;
        this.logContextKey = logContextKey;
        this.logContext = logContext;
    }


    @Override
    public void run() {
        Log.d(LogContextSender.TAG, "retry count : " + sender.retryCount);
        // The counter is checked before it is bumped, so runs that see counts 0, 1 and 2 send a
        // request and a run that sees 3 only reports failure. The budget lives on the sender, so
        // it covers the bulk send and every single re-send queued from that sender.
        if (sender.retryCount > 2) {
            if (sender.listener != null) {
                if (this.isGameLogContext) {
                    sender.listener.onFailureGame();
                } else {
                    sender.listener.onFailurePlatform();
                }
            }

            return;
        }

        // The run is counted before the body is built, so a run that later fails on JSON still
        // uses up one of the three attempts.
        sender.retryCount += 1;

        String url = LogConfiguration.getLogContextUrl();

        // A null or empty base URL gets no suffix; a base "X" becomes "X/logcontextOne".
        if (!TextUtils.isEmpty(url)) {
            url += "/logcontextOne";
        }

        // Turns a null URL into "" so NetworkHelper never receives null.
        url = (url != null) ? url : "";

        JSONObject jsonObject = new JSONObject();

        try {
            // org.json's put with a null value removes the name, so a null key or context is left
            // out of the body instead of raising JSONException.
            jsonObject.put("sdkVersion", Configuration.getMajorVersion());
            jsonObject.put("logContextKey", this.logContextKey);
            jsonObject.put("logContextValue", this.logContext);
        } catch (JSONException e) {
            e.printStackTrace();

            if (sender.listener != null) {
                if (this.isGameLogContext) {
                    sender.listener.onFailureGame();
                } else {
                    sender.listener.onFailurePlatform();
                }
            }

            return;
        }

        // command to send
        NetworkHelper<String> helper = new NetworkHelper<>(url,
                "POST",
                NetworkHelper.Companion.getCONVERTER_STRING());
        // These retry and timeout settings belong to NetworkHelper's handling of this one request
        // and are separate from the sender's retryCount, which counts task runs.
        helper.setRequestQueueTag("Log");
        helper.setRetryCount(2);
        helper.setRetryMultiplier(2.0f);
        helper.setTimeoutSecond(5);
        helper.addHeader("Content-type", "application/json");

        // run returns as soon as the request is handed over; the outcome arrives later through
        // ResponseHandler.invoke.
        helper.execute(jsonObject, new ResponseHandler(this));
    }


    /**
     * Static nested callback that reaches the task's key, context and side through the task field;
     * invoke returns null on every path only to satisfy Function2.
     */
    static class ResponseHandler implements Function2<Result, String, Void> {

        final LogContextSendTask task;

        ResponseHandler(LogContextSendTask task) {
            this.task = task;
        }


        @Override
        public Void invoke(Result result, String response) {
            if (result.isSuccess()) {
                Log.d(LogContextSender.TAG, "response: " + response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int resultCode = jsonObject.getInt("resultCode");

                    // Code 1 means the server returned an encrypted key: the response's postfix
                    // selects both the IV and the key from LogConfiguration, and both must be
                    // non-empty before decrypting. A missing postfix or logContextKey field throws
                    // JSONException and is handled by the catch below.
                    if (resultCode == 1) {
                        int postfix = jsonObject.getInt("postfix");
                        String iv = LogConfiguration.getIV(postfix);
                        if (TextUtils.isEmpty(iv)) {
                            if (this.task.sender.listener != null) {
                                if (this.task.isGameLogContext) {
                                    this.task.sender.listener.onFailureGame();
                                } else {
                                    this.task.sender.listener.onFailurePlatform();
                                }
                            }

                            return null;
                        }

                        String key = LogConfiguration.getKey(postfix);
                        if (TextUtils.isEmpty(key)) {
                            if (this.task.sender.listener != null) {
                                if (this.task.isGameLogContext) {
                                    this.task.sender.listener.onFailureGame();
                                } else {
                                    this.task.sender.listener.onFailurePlatform();
                                }
                            }

                            return null;
                        }

                        String encryptedKey = jsonObject.getString("logContextKey");
                        // decrypt returns "" for empty input and for any caught Base64 or cipher
                        // error, so the success callback can receive an empty key.
                        String decryptedKey = this.task.sender.decrypt(iv, key, encryptedKey);

                        if (this.task.sender.listener != null) {
                            if (this.task.isGameLogContext) {
                                this.task.sender.listener.onSuccessGame(decryptedKey);
                            } else {
                                this.task.sender.listener.onSuccessPlatform(decryptedKey);
                            }
                        }

                    } else if (resultCode == -4 || resultCode == -5) {
                        // For codes -4 and -5 the context is re-sent only if its key still equals
                        // the one CommonLogManager holds now for this side; if the manager has
                        // moved to another key, this context is dropped with a failure. The
                        // re-send is a new task queued by sender.send and draws on the same
                        // retryCount.
                        if (this.task.isGameLogContext) {
                            String gameLogContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                            if (!this.task.logContextKey.equals(gameLogContextKey)) {
                                if (this.task.sender.listener != null) {
                                    this.task.sender.listener.onFailureGame();
                                }
                            } else {
                                this.task.sender.send(true, gameLogContextKey, this.task.logContext);
                            }
                        } else {
                            String platformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                            if (!this.task.logContextKey.equals(platformLogContextKey)) {
                                if (this.task.sender.listener != null) {
                                    this.task.sender.listener.onFailurePlatform();
                                }
                            } else {
                                this.task.sender.send(false, platformLogContextKey, this.task.logContext);
                            }
                        }
                    } else {
                        // Any other result code fails this side with no re-send.
                        if (this.task.sender.listener != null) {
                            if (this.task.isGameLogContext) {
                                this.task.sender.listener.onFailureGame();
                            } else {
                                this.task.sender.listener.onFailurePlatform();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Reached when the body is not valid JSON or lacks resultCode, postfix or
                    // logContextKey; each of these reads happens before any listener call in its
                    // branch.
                    e.printStackTrace();
                    if (this.task.sender.listener != null) {
                        if (this.task.isGameLogContext) {
                            this.task.sender.listener.onFailureGame();
                        } else {
                            this.task.sender.listener.onFailurePlatform();
                        }
                    }
                }
            } else {
                // A failed network Result fails this side at once; only the result codes above
                // lead to a re-send.
                if (this.task.sender.listener != null) {
                    if (this.task.isGameLogContext) {
                        this.task.sender.listener.onFailureGame();
                    } else {
                        this.task.sender.listener.onFailurePlatform();
                    }
                }
            }

            return null;
        }
    }
}
