/*
 * Sends the game and platform log contexts to the server, decrypts the keys the server returns and
 * passes them to an OnSendListener. The four-argument send queues an anonymous task on LogThread
 * that posts both contexts together. Depending on the result code, that task reports both sides,
 * reports one side and re-sends the other through the three-argument send, or re-sends both. The
 * three-argument send queues a LogContextSendTask that uses this object's listener, retryCount and
 * decrypt. Because every task shares one retryCount, the limit of three sending runs covers the
 * whole chain of sends and re-sends made from one sender.
 */
package com.zalvovan.log.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.NetworkHelper;

import kotlin.jvm.functions.Function2;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the listener and the retry budget for its chain of sends; a new instance
 * starts with retryCount 0.
 */
public class LogContextSender {

    static final String TAG = LogContextSender.class.getSimpleName();

    /**
     * Each side has its own success and failure callback. One bulk response can fire a callback
     * for each side, and a side that is re-sent gets its result later from that re-send task.
     */
    public interface OnSendListener {
        void onSuccessGame(String key);
        void onSuccessPlatform(String key);
        void onFailureGame();
        void onFailurePlatform();
    }

    /**
     * Package-private so LogContextSendTask can read it; while it is null, every result is dropped
     * without a call.
     */
    OnSendListener listener;
    /**
     * Counts task runs across the bulk send and all single re-sends; a run sends only while the
     * count is at most 2.
     */
    int retryCount = 0;

    /**
     * The two keys and contexts are captured by the task and passed unchanged to any re-send; the
     * calling thread only queues the task.
     */
    public void send(String gameLogContextKey, String platformLogContextKey,
                     JSONObject gameLogContext, JSONObject platformLogContext) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "retry count : " + retryCount);
                // Same limit as the single-context task: counts 0, 1 and 2 send, and a count of 3
                // fails both sides without a request.
                if (retryCount > 2) {
                    if(listener != null) {
                        listener.onFailureGame();
                        listener.onFailurePlatform();
                    }
                    return;
                }
                retryCount += 1;

                String url = LogConfiguration.getLogContextUrl();
                // A null or empty base gets no suffix; a base "X" becomes "X/logcontext", and the
                // next line turns null into "".
                if ( !TextUtils.isEmpty(url) ){
                    url += "/logcontext";
                }
                url = (url != null) ? url: "";
                JSONObject jsonObject = new JSONObject();
                try {
                    // A null key or context passed to put removes that name from the body instead
                    // of raising JSONException.
                    jsonObject.put("sdkVersion", Configuration.getMajorVersion());
                    jsonObject.put("logContextGameKey", gameLogContextKey);
                    jsonObject.put("logContextGameValue", gameLogContext);
                    jsonObject.put("logContextPlatformKey", platformLogContextKey);
                    jsonObject.put("logContextPlatformValue", platformLogContext);
                } catch (JSONException e) {
                    e.printStackTrace();

                    if(listener != null) {
                        listener.onFailureGame();
                        listener.onFailurePlatform();
                    }
                    return;
                }

                // command to send
                NetworkHelper<String> helper = new NetworkHelper<>(url,
                        "POST",
                        NetworkHelper.getCONVERTER_STRING());
                // These settings govern NetworkHelper's own handling of this request; they do not
                // touch retryCount.
                helper.setRequestQueueTag("Log");
                helper.setRetryCount(2);
                helper.setRetryMultiplier(2f);
                helper.setTimeoutSecond(5);
                helper.addHeader("Content-type", "application/json");

                // Called when the request completes; every path returns null.
                helper.execute(jsonObject, new Function2<Result, String, Void>() {
                    @Override
                    public Void invoke(Result result, String response) {

                        if ( result.isSuccess() ) {
                            Log.d(TAG, "response: " + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int resultCode = jsonObject.getInt("resultCode");
                                // Code 1 returns both keys encrypted under the IV and key that the
                                // postfix selects; both sides succeed, each with its own decrypted
                                // key.
                                if (resultCode == 1) {
                                    int postfix = jsonObject.getInt("postfix");
                                    String iv = LogConfiguration.getIV(postfix);
                                    // An empty IV or key fails both sides even though the request
                                    // succeeded, because neither returned key can be decrypted.
                                    if (TextUtils.isEmpty(iv)) {
                                        if(listener != null) {
                                            listener.onFailureGame();
                                            listener.onFailurePlatform();
                                        }
                                        return null;
                                    }
                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if(listener != null) {
                                            listener.onFailureGame();
                                            listener.onFailurePlatform();
                                        }
                                        return null;
                                    }
                                    String encryptedGameKey = jsonObject.getString("logContextGameKey");
                                    String encryptedPlatformKey = jsonObject.getString("logContextPlatformKey");

                                    // decrypt yields "" on any failure, so a success callback can
                                    // still carry an empty key.
                                    String decryptedGameKey = decrypt(iv, key, encryptedGameKey);
                                    String decryptedPlatformKey = decrypt(iv, key, encryptedPlatformKey);

                                    if(listener != null) {
                                        listener.onSuccessGame(decryptedGameKey);
                                        listener.onSuccessPlatform(decryptedPlatformKey);
                                    }
                                }
                                else if (resultCode == -1){
                                    // Code -1 returns only the game key. For example, a response
                                    // {resultCode: -1, postfix: p, logContextGameKey: E} gives
                                    // onSuccessGame(decrypt(IV(p), Key(p), E)), then either
                                    // onFailurePlatform or a queued single platform task.
                                    int postfix = jsonObject.getInt("postfix");
                                    String iv = LogConfiguration.getIV(postfix);
                                    if (TextUtils.isEmpty(iv)) {
                                        if(listener != null) {
                                            listener.onFailureGame();
                                            listener.onFailurePlatform();
                                        }
                                        return null;
                                    }
                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if(listener != null) {
                                            listener.onFailureGame();
                                            listener.onFailurePlatform();
                                        }
                                        return null;
                                    }
                                    String encryptedGameKey = jsonObject.getString("logContextGameKey");

                                    String decryptedGameKey = decrypt(iv, key, encryptedGameKey);

                                    if(listener != null) {
                                        listener.onSuccessGame(decryptedGameKey);
                                    }

                                    // A platform context whose key CommonLogManager has replaced
                                    // since this send was called is dropped rather than re-sent.
                                    String logContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                    if(!platformLogContextKey.equals(logContextKey)) {
                                        if(listener != null) {
                                            listener.onFailurePlatform();
                                        }
                                    }
                                    else {
                                        // The single re-send shares this run's retryCount, so it
                                        // does not get a new budget.
                                        send(false, logContextKey, platformLogContext);
                                    }

                                }
                                else if(resultCode == -2) {
                                    // Code -2 is the reverse of -1: the platform key is decrypted
                                    // and reported, and the game context is re-sent alone if its
                                    // key is still current.
                                    int postfix = jsonObject.getInt("postfix");
                                    String iv = LogConfiguration.getIV(postfix);
                                    if (TextUtils.isEmpty(iv)) {
                                        if(listener != null) {
                                            listener.onFailureGame();
                                            listener.onFailurePlatform();
                                        }
                                        return null;
                                    }
                                    String key = LogConfiguration.getKey(postfix);
                                    if (TextUtils.isEmpty(key)) {
                                        if(listener != null) {
                                            listener.onFailureGame();
                                            listener.onFailurePlatform();
                                        }
                                        return null;
                                    }
                                    String encryptedPlatformKey = jsonObject.getString("logContextPlatformKey");

                                    String decryptedPlatformKey = decrypt(iv, key, encryptedPlatformKey);

                                    if(listener != null) {
                                        listener.onSuccessPlatform(decryptedPlatformKey);
                                    }

                                    String logContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                                    if(!gameLogContextKey.equals(logContextKey)) {
                                        if(listener != null) {
                                            listener.onFailureGame();
                                        }
                                    }
                                    else {
                                        send(true, logContextKey, gameLogContext);
                                    }
                                } else if(resultCode == -3 || resultCode == -5) {
                                    // Codes -3 and -5 decrypt no key. If both keys still match
                                    // CommonLogManager, the bulk request is sent again. If only
                                    // the game key matches, the platform side fails and the game
                                    // context is re-sent alone. If only the platform key matches,
                                    // the game side fails and the platform context is re-sent
                                    // alone. If neither matches, both sides fail.
                                    String gameKey = CommonLogManager.getInstance().getGameLogContextKey();
                                    if(!gameLogContextKey.equals(gameKey)) {
                                        if(listener != null) {
                                            listener.onFailureGame();
                                        }

                                        // The platform check runs in both branches because it does
                                        // not depend on the game result.
                                        String platformKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                        if(!platformLogContextKey.equals(platformKey)) {
                                            if(listener != null) {
                                                listener.onFailurePlatform();
                                            }
                                        }
                                        else {
                                            send(false, platformKey, platformLogContext);
                                        }
                                    }
                                    else {
                                        String platformKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                        if(!platformLogContextKey.equals(platformKey)) {

                                            if(listener != null) {
                                                listener.onFailurePlatform();
                                            }

                                            send(true, gameKey, gameLogContext);
                                        }
                                        else {
                                            // Both keys are still current, so the four-argument
                                            // send queues the whole bulk request again as a new
                                            // task; the key values it passes equal the ones
                                            // originally given.
                                            send(gameKey, platformKey, gameLogContext, platformLogContext);
                                        }
                                    }
                                }
                                else {
                                    // Any other code fails both sides with no re-send.
                                    if(listener != null) {
                                        listener.onFailureGame();
                                        listener.onFailurePlatform();
                                    }
                                }
                            } catch (JSONException e) {
                                // Every JSON read in each branch comes before that branch's first
                                // callback, so this catch never runs after a success callback for
                                // the same response.
                                e.printStackTrace();
                                if(listener != null) {
                                    listener.onFailureGame();
                                    listener.onFailurePlatform();
                                }
                            }
                        }
                        else {
                            // A failed network Result fails both sides and triggers no re-send.
                            if(listener != null) {
                                listener.onFailureGame();
                                listener.onFailurePlatform();
                            }
                        }
                        return null;
                    }
                });
            }
        };

        // The request is built and sent on LogThread; send returns right away.
        LogThread.getInstance().put(task);
    }

    /**
     * Replaces any earlier listener. Pending tasks and callbacks read the field when they fire, so
     * they report to the listener set last.
     */
    public void setOnSendListener(OnSendListener listener) {
        this.listener = listener;
    }

    /**
     * Builds a LogContextSendTask that shares this sender's retryCount and listener and queues it
     * on LogThread; the result-code branches above use it to re-send one side.
     */
    public void send(final boolean isGameLogContext, final String logContextKey, final JSONObject logContext) {
        Runnable task = new LogContextSendTask(this, isGameLogContext, logContextKey, logContext);
        LogThread.getInstance().put(task);
    }

    /**
     * Base64-decodes the text, key and IV with DEFAULT flags and decrypts with AES in CBC mode
     * with PKCS5 padding. After decoding, the key must be 16, 24 or 32 bytes and the IV 16 bytes,
     * or init throws. Empty input and every caught exception give "", so callers cannot tell an
     * empty plaintext from a failure.
     */
    final String decrypt(String ivStr, String keyStr, String encryptedText) {
        if(TextUtils.isEmpty(encryptedText))
            return "";

        try {
            byte[] encryptedMessage = Base64.decode(encryptedText, Base64.DEFAULT);
            byte[] key = Base64.decode(keyStr, Base64.DEFAULT);
            byte[] iv = Base64.decode(ivStr, Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] decryptedMessage = cipher.doFinal(encryptedMessage);
            // new String without a charset uses the platform default, which on Android is UTF-8.
            return new String(decryptedMessage);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        // Reached only after one of the caught exceptions; empty input returns earlier without
        // this warning.
        Log.w(TAG, "decrypt failure.");
        return "";
    }
}
