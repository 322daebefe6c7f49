/*
 * Posts one log context, game or platform, to "/logcontextOne" from a LogThread task and turns the
 * server's reply into a call on the owning LogContextSender's listener for that side. run applies
 * the sender's shared retry limit, builds the body, and passes NetworkHelper an anonymous callback
 * that reads this task's fields directly. On result code 1 the callback decrypts the returned key
 * with sender.decrypt, using the IV and key that LogConfiguration gives for the response's
 * postfix. On -4 or -5 it re-sends through sender.send if CommonLogManager still holds the same
 * key; any other outcome fails that side. sender.send queues a LogContextSendTask, not another
 * instance of this class.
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
 * Holds one side's key and context in final fields, which the response callback reads after run
 * has returned.
 */
class SingleLogContextTask implements Runnable {

    /**
     * Supplies retryCount, listener and decrypt; the counter is shared with every other task from
     * the same sender.
     */
    final LogContextSender sender;
    final boolean isGameLogContext;
    final String logContextKey;
    final JSONObject logContext;

    SingleLogContextTask(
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
        // A run that sees a count of 0, 1 or 2 sends a request; a run that sees 3 reports failure
        // for this side and stops.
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

        // Counted before the body is built, so a JSON failure below still uses up an attempt.
        sender.retryCount += 1;

        String url = LogConfiguration.getLogContextUrl();

        // A null or empty base URL stays unsuffixed, and the next line turns null into ""; a base
        // "X" becomes "X/logcontextOne".
        if ( !TextUtils.isEmpty(url) ){
            url += "/logcontextOne";
        }

        url = (url != null) ? url: "";

        JSONObject jsonObject = new JSONObject();

        try {
            // A null key or context passed to put removes that name from the body rather than
            // raising JSONException.
            jsonObject.put("sdkVersion", Configuration.getMajorVersion());
            jsonObject.put("logContextKey", this.logContextKey);
            jsonObject.put("logContextValue", this.logContext);
        } catch (JSONException e) {
            e.printStackTrace();

            // Only the listener callback for this task's side is called.
            if(sender.listener != null) {
                if( this.isGameLogContext ) {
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
        // These are NetworkHelper's per-request retry and timeout settings, independent of the
        // sender's retryCount.
        helper.setRequestQueueTag("Log");
        helper.setRetryCount(2);
        helper.setRetryMultiplier(2.0f);
        helper.setTimeoutSecond(5);
        helper.addHeader("Content-type", "application/json");

        // The anonymous callback captures this task, so isGameLogContext, logContextKey and
        // logContext below are this task's fields, read when the response arrives.
        helper.execute(jsonObject, new Function2<Result, String, Void>() {
            @Override
            public Void invoke(Result result, String response) {

                if ( result.isSuccess() ) {
                    Log.d(LogContextSender.TAG, "response: " + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int resultCode = jsonObject.getInt("resultCode");
                        // On code 1, the postfix selects the IV and the key, and both must be
                        // non-empty before the returned key can be decrypted.
                        if (resultCode == 1) {
                            int postfix = jsonObject.getInt("postfix");
                            String iv = LogConfiguration.getIV(postfix);
                            if (TextUtils.isEmpty(iv)) {
                                if (sender.listener != null) {
                                    if (isGameLogContext) {
                                        sender.listener.onFailureGame();
                                    } else {
                                        sender.listener.onFailurePlatform();
                                    }
                                }
                                return null;
                            }
                            String key = LogConfiguration.getKey(postfix);
                            if (TextUtils.isEmpty(key)) {
                                if (sender.listener != null) {
                                    if (isGameLogContext) {
                                        sender.listener.onFailureGame();
                                    } else {
                                        sender.listener.onFailurePlatform();
                                    }
                                }
                                return null;
                            }
                            // A missing logContextKey field throws JSONException and goes to the
                            // catch, which fails this side.
                            String encryptedKey = jsonObject.getString("logContextKey");

                            // Gives "" on any decryption error, and that value is still passed to
                            // the success callback.
                            String decryptedKey = sender.decrypt(iv, key, encryptedKey);

                            if (sender.listener != null) {
                                if (isGameLogContext) {
                                    sender.listener.onSuccessGame(decryptedKey);
                                } else {
                                    sender.listener.onSuccessPlatform(decryptedKey);
                                }
                            }

                        } else if (resultCode == -4 || resultCode == -5) {
                            // Codes -4 and -5 re-send only while this task's key equals
                            // CommonLogManager's current key for the same side; a replaced key
                            // means the stale context is dropped with a failure.
                            if (isGameLogContext) {
                                String gameLogContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                                if (!logContextKey.equals(gameLogContextKey)) {
                                    if (sender.listener != null) {
                                        sender.listener.onFailureGame();
                                    }
                                } else {
                                    // Queues a new task through sender.send; it shares retryCount,
                                    // so repeated -4 or -5 replies end once the limit of three
                                    // runs is reached.
                                    sender.send(true, gameLogContextKey, logContext);
                                }
                            } else {
                                String platformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                if (!logContextKey.equals(platformLogContextKey)) {
                                    if (sender.listener != null) {
                                        sender.listener.onFailurePlatform();
                                    }
                                } else {
                                    sender.send(false, platformLogContextKey, logContext);
                                }
                            }
                        } else {
                            // Any other result code fails this side with no re-send.
                            if (sender.listener != null) {
                                if (isGameLogContext) {
                                    sender.listener.onFailureGame();
                                } else {
                                    sender.listener.onFailurePlatform();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Covers an unparseable body and missing resultCode, postfix or
                        // logContextKey fields; none of these reads comes after a listener call.
                        e.printStackTrace();
                        if (sender.listener != null) {
                            if (isGameLogContext) {
                                sender.listener.onFailureGame();
                            } else {
                                sender.listener.onFailurePlatform();
                            }
                        }
                    }
                }
                else {
                    // A failed network Result fails this side at once, with no re-send.
                    if( sender.listener != null ) {
                        if( isGameLogContext ) {
                            sender.listener.onFailureGame();
                        } else {
                            sender.listener.onFailurePlatform();
                        }
                    }
                }
                return null;
            }
        });
    }
}
