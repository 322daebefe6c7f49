/*
 * Regist and the subscription calls are handed to request classes. Verify and the SKU list post
 * directly with HttpAsyncTask, then turn the answer into a code before calling back. The URL bases
 * are read from the session on every call, so a changed URL applies to the next request. Each
 * direct request captures the calling thread's handler before sending, so its callback runs there
 * and not on the network thread.
 */
package net.zalvovan.m.billing.raven.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSkuListCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionStatusCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionVerifyCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.network.request.RegistRequest;
import net.zalvovan.m.billing.raven.network.request.SubscriptionStatusRequest;
import net.zalvovan.m.billing.raven.network.request.SubscriptionVerifyRequest;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The billing server's requests. Regist and verify go to the billing proxy of the session's zone
 * (PayEnvironment, under the GMC2 constant iapProxyUrl), the subscription status and verify to the
 * subscription server under iapSubscriptionUrl. Each answer comes on the caller's looper, or on the
 * main one when the caller has none.
 */
public class Network {
    private static final String TAG = "Network";

    /**
     * RegistRequest builds its parameters from the transaction data and delivers the answer to the
     * callback itself.
     */
    public void sendRegist(TransactionData transactionData, OnRegistCallback callback) {
        RegistRequest request = new RegistRequest(getPayEnvironment().getProxyRegistUrl(), callback);
        request.setParameters(transactionData);
        request.send();
    }

    /**
     * Asks the billing server to verify the purchases (a JSON array of Purchase JSON) registered
     * by the transaction data. The callback gets the answer's resCode (-999 when there is none) or
     * the network error code, and the answer.
     */
    public void sendVerify(String applicationId, TransactionData transactionData, String data, final OnVerifyCallback callback) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("storeType", transactionData.getStoreType());
        parameters.put("gameCode", transactionData.getGameCode());
        parameters.put("userType", transactionData.getPlatformCode());
        parameters.put("userKey", transactionData.getPlatformId());
        parameters.put("worldId", transactionData.getWorldId());
        parameters.put("modeFlag", transactionData.getModeFlag());
        // Extra params are added after the fixed keys, so they can override storeType, gameCode
        // and the others. applicationId and data are put last, so they always win.
        parameters.putAll(transactionData.getParams());
        parameters.put("applicationId", applicationId);
        parameters.put("data", data);

        // Looper.myLooper reads the current thread's looper, so this must run here, on the
        // caller's thread, and not inside onReceive.
        final Handler handler = callerHandler();
        HttpAsyncTask task = new HttpAsyncTask(getPayEnvironment().getProxyVerifyUrl(), HttpAsyncTask.POST);
        task.execute(parameters, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, final String response) {
                // A successful transport gives the body's resCode: a body of {"resCode":0} gives
                // 0, and an empty body gives -999. A failed transport gives the task's own error
                // code.
                final int code = result.isSuccess() ? resCode(response) : result.getCode();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onVerify(code, response);
                        }
                    }
                });
            }
        });
    }

    public void sendSubscriptionStatus(String groupId, OnSubscriptionStatusCallback callback) {
        // The path is appended to the session's subscription base URL.
        SubscriptionStatusRequest request = new SubscriptionStatusRequest(getSubscriptionUrl() + "/googleplay/status", callback);
        request.setParameters(groupId);
        request.send();
    }

    public void sendSubscriptionVerify(JSONArray purchaseTokens, OnSubscriptionVerifyCallback callback) {
        SubscriptionVerifyRequest request = new SubscriptionVerifyRequest(getSubscriptionUrl() + "/googleplay/verify", callback);
        request.setParameters(purchaseTokens);
        request.send();
    }

    /**
     * Posts the SKU query (SkuData JSON) to the SKU server's URL. The callback gets the answer's
     * resCode and its product list as a JSON array, or the network error code and null.
     */
    public void sendSkuList(String url, String skuData, final OnSkuListCallback callback) {
        JSONObject body;
        try {
            // If skuData is not valid JSON, the request still goes out, with an empty object as
            // its body.
            body = new JSONObject(skuData);
        } catch (JSONException e) {
            e.printStackTrace();
            body = new JSONObject();
        }

        final Handler handler = callerHandler();
        HttpAsyncTask task = new HttpAsyncTask(url, HttpAsyncTask.POST);
        task.execute(body, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                // The code starts as the transport code. On success it becomes the body's resCode.
                // productList stays null if the body has no productList array or does not parse.
                // For example, {"resCode":0,"productList":[...]} gives 0 and the array's text.
                int code = result.getCode();
                String productList = null;
                if (result.isSuccess()) {
                    code = resCode(response);
                    try {
                        JSONArray list = new JSONObject(response).optJSONArray("productList");
                        productList = list == null ? null : list.toString();
                    } catch (JSONException e) {
                        Log.w(TAG, "sku list : " + e.getMessage());
                    }
                }
                // Copied into final locals so the Runnable below can capture them.
                final int errorCode = code;
                final String skuList = productList;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSkuList(errorCode, skuList);
                        }
                    }
                });
            }
        });
    }

    /**
     * Built fresh on each call from the session's proxy URL and the application context, so no
     * environment is cached between requests.
     */
    private static PayEnvironment getPayEnvironment() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        return new PayEnvironment.Builder()
                .setProxyDomain(SessionImpl.getInstance().getUrl("iapProxyUrl"))
                .build(context);
    }

    private static String getSubscriptionUrl() {
        return SessionImpl.getInstance().getUrl("iapSubscriptionUrl");
    }

    private static Handler callerHandler() {
        Looper looper = Looper.myLooper();
        // Plain background threads have no looper, so their callbacks go to the main thread.
        return new Handler(looper == null ? Looper.getMainLooper() : looper);
    }

    /** The answer's resCode, or -999 for an empty answer, one that is not JSON, or one without it. */
    private static int resCode(String response) {
        if (TextUtils.isEmpty(response)) {
            return -999;
        }
        try {
            // optInt also converts numeric strings, so {"resCode":"1"} gives 1. A body that is a
            // JSON array throws here and gives -999.
            return new JSONObject(response).optInt("resCode", -999);
        } catch (JSONException e) {
            return -999;
        }
    }
}
