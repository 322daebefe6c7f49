/*
 * Sends a registration POST built from a TransactionData and reports a numeric code and the raw
 * body to an OnRegistCallback. setParameters must run before send, because send passes whatever
 * map it last built, which is null before the first call. On success the code is the resCode field
 * of the body, and otherwise it is the transport result's code. The callback runs on the Looper of
 * the thread that called send, or on the main Looper.
 */
package net.zalvovan.m.billing.raven.network.request;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistRequest {
    private final String url;
    private final OnRegistCallback callback;
    private Map<String, String> parameters;

    public RegistRequest(String url, OnRegistCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    public void send() {
        // The handler is bound here, to the calling thread's Looper or to the main Looper when the
        // caller has none. The callback is posted there instead of running on whichever thread
        // delivers onReceive.
        Handler handler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.execute(parameters, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, final String response) {
                int responseCode = -999;
                if (result.isSuccess()) {
                    // On failure the transport result's own code is passed on, so the same
                    // callback argument can hold either a server resCode or a transport code.
                    responseCode = parseResponse(response);
                } else {
                    responseCode = result.getCode();
                }

                final int code = responseCode;

                handler.post(new Runnable() {
                    public void run() {
                        if (callback != null) {
                            callback.onRegist(code, response);
                        }
                    }
                });
            }
        });
    }

    public void setParameters(TransactionData transactionData) {
        parameters = new HashMap<String, String>();

        // A null transactionData leaves the map empty.
        if (transactionData != null) {
            try {
                parameters.put("storeType", transactionData.getStoreType());

                parameters.put("gameCode", transactionData.getGameCode());
                parameters.put("userType", transactionData.getPlatformCode());
                parameters.put("userKey", transactionData.getPlatformId());

                parameters.put("itemId", transactionData.getItemId());

                parameters.put("worldId", transactionData.getWorldId());

                parameters.put("modeFlag", transactionData.getModeFlag());

                // Extra params are added after the fixed keys, so an entry with the same name,
                // such as itemId, replaces the value taken from the getter.
                final Map<String, String> params = transactionData.getParams();
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        parameters.put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the resCode field of the JSON body, or -999 when the body is empty, is not valid
     * JSON, or has no integer resCode.
     */
    protected int parseResponse(final String response) {
        final String TAG = "REGIST";
        Log.d(TAG, "server response : " + response);
        if (TextUtils.isEmpty(response)) {
            return -999;
        }

        int responseCode = -999;
        try {
            JSONObject jsonObject = new JSONObject(response);
            responseCode = jsonObject.optInt("resCode", -999);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return responseCode;
    }
}
