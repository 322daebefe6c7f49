/*
 * Queries subscription status with a GET that carries the player id, game code, game token and an
 * optional group id. It reports a code, a message and the raw body to an
 * OnSubscriptionStatusCallback. setParameters reads the current session and configuration and must
 * run before send. The code is chosen in order: the body's errorCode on success, then the HTTP
 * status when one is non-zero, then the transport result code with fixed text for two codes. The
 * callback is posted to the caller's Looper, or to the main Looper.
 */
package net.zalvovan.m.billing.raven.network.request;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionStatusCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionStatusRequest {
    private final String url;
    private final OnSubscriptionStatusCallback callback;
    private Map<String, String> parameters;

    public SubscriptionStatusRequest(String url, OnSubscriptionStatusCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    public void send() {
        // Binds the callback to the calling thread's Looper, or to the main Looper when that
        // thread has none.
        Handler handler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());

        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.execute(parameters, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, final String response) {
                // The message starts as the result's own message and is replaced only for the two
                // network codes below.
                int responseCode = -999;
                String errorMessage = result.getMessage();
                if (result.isSuccess()) {
                    responseCode = parseResponse(response);
                    errorMessage = result.getMessage();
                } else {
                    // A non-zero HTTP status takes priority over the transport code. For example,
                    // a 503 reply gives code 503 with the result's message.
                    if (result.getHttpStatusCode() != 0) {
                        responseCode = result.getHttpStatusCode();
                        errorMessage = result.getMessage();
                    } else {
                        // 65540: network timeout, 65539: network unavailable
                        if (result.getCode() == 65540) {
                            responseCode = result.getCode();
                            errorMessage = "network timeout";
                        } else if (result.getCode() == 65539) {
                            responseCode = result.getCode();
                            errorMessage = "network unavailable";
                        } else {
                            // Any other transport failure passes its code and message through
                            // unchanged.
                            responseCode = result.getCode();
                            errorMessage = result.getMessage();
                        }
                    }
                }

                final int code = responseCode;
                final String resultMessage = errorMessage;

                // The raw response is passed along with the code, even when the request failed.
                handler.post(new Runnable() {
                    public void run() {
                        if (callback != null) {
                            callback.onSubscriptionStatus(code, resultMessage, response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Session and configuration values are read at this moment, so a later session change has no
     * effect until this is called again. groupId is added only when it is non-empty, and otherwise
     * the key is left out entirely.
     */
    public void setParameters(String groupId) {
        parameters = new HashMap<String, String>();

        try {
            parameters.put("playerId", SessionImpl.getInstance().getPlayerID());
            parameters.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
            parameters.put("gameToken", SessionImpl.getInstance().getGameToken());

            if (!TextUtils.isEmpty(groupId)) {
                parameters.put("groupId", groupId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the errorCode field of the JSON body, or -999 when the body is empty, is not valid
     * JSON, or has no integer errorCode.
     */
    protected int parseResponse(final String response) {
        final String TAG = "SUBSCRIPTION_STATUS";
        Log.d(TAG, "server response : " + response);
        if (TextUtils.isEmpty(response)) {
            return -999;
        }

        int responseCode = -999;
        try {
            JSONObject jsonObject = new JSONObject(response);
            responseCode = jsonObject.optInt("errorCode", -999);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return responseCode;
    }
}
