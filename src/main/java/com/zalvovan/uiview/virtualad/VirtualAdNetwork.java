/*
 * Builds and sends the two HTTP requests that fetch virtual ads, both through HttpAsyncTask with a
 * timeout in seconds. getVirtualAdView POSTs game and player details as JSON to the base url plus
 * the views path, and getVirtualAdHtml sends a GET to a given url. When the url is missing or the
 * request fields are invalid, no task is started. Instead the listener is called at once, on the
 * caller's thread, with an error Result and a null second argument.
 */
package com.zalvovan.uiview.virtualad;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualAdNetwork {
    private static final String TAG = VirtualAdNetwork.class.getName();

    public static final String GET_VIRTUAL_AD = "/columbus/views";
    /**
     * The default timeout for both requests; it is public and not final, so a change applies to
     * every later request that does not pass its own timeout.
     */
    public static int TIME_OUT_SEC = 3;

    /**
     * Holds the fields of the POST body; os starts as AOS and every other field starts as null.
     */
    public static class VirtualAdRequestInfos {
        public String gameCode;
        public String playerId;
        public String os = "AOS";
        public String countryCode;
        public String joinedCountryCode;
        public String language;
        public String worldId;
        public String region;
        public Integer location;
        public String market;

        /**
         * @return JSONObject value of VirtualAdRequestInfos, null if invalid data
         */
        JSONObject toJSONObject() {
            // gameCode and playerId are required; a null or empty value in either makes the whole
            // request invalid.
            if (TextUtils.isEmpty(gameCode)) {
                Log.e(TAG, "VirtualAdRequestInfos.toJSONObject: gameCode is null");
                return null;
            }

            if (TextUtils.isEmpty(playerId)) {
                Log.e(TAG, "VirtualAdRequestInfos.toJSONObject: playerId is null");
                return null;
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("gameCode", this.gameCode);
                jsonObject.put("playerId", this.playerId);
                jsonObject.put("os", this.os);

                // Optional fields are written only when set: location when it is non-null and the
                // strings when they are non-empty, so empty optional strings are left out of the
                // body.
                if (this.location != null) {
                    jsonObject.put("location", this.location);
                }

                if (!TextUtils.isEmpty(this.market)) {
                    jsonObject.put("market", this.market);
                }

                if (!TextUtils.isEmpty(this.countryCode)) {
                    jsonObject.put("countryCode", this.countryCode);
                }

                if (!TextUtils.isEmpty(this.joinedCountryCode)) {
                    jsonObject.put("joinedCountryCode", this.joinedCountryCode);
                }

                if (!TextUtils.isEmpty(this.language)) {
                    jsonObject.put("language", this.language);
                }

                if (!TextUtils.isEmpty(this.worldId)) {
                    jsonObject.put("worldId", this.worldId);
                }

                if (!TextUtils.isEmpty(this.region)) {
                    jsonObject.put("region", this.region);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return jsonObject;
        }
    }

    /**
     * Get Virtual AD View
     *
     * @param requestUrl             request url
     * @param virtualAdRequestInfos  VirtualAdRequestInfos instance
     * @param httpAsyncTaskListener  HttpAsyncTaskListener instance
     */
    public static void getVirtualAdView(String requestUrl, VirtualAdRequestInfos virtualAdRequestInfos, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "Request virtual AD Views");

        if (requestUrl == null) {
            Result result = new Result(196610, "url is null");
            httpAsyncTaskListener.onReceive(result, null);
            return;
        }

        // The path is appended directly to the base url, with no slash added or removed.
        StringBuffer url = new StringBuffer();
        url.append(requestUrl);
        url.append(GET_VIRTUAL_AD);

        // The body is built before any task is created, so an invalid one fails at once with the
        // same code as a missing url and the message invalid param.
        final JSONObject jsonObject = virtualAdRequestInfos.toJSONObject();
        if (jsonObject == null) {
            Result result = new Result(196610, "invalid param");
            httpAsyncTaskListener.onReceive(result, null);
            return;
        }

        HttpAsyncTask asyncTask = new HttpAsyncTask(url.toString(), "POST");
        asyncTask.setTimeOutSec(TIME_OUT_SEC);
        asyncTask.execute(jsonObject, httpAsyncTaskListener);
    }

    /**
     * Get Virtual AD Html data
     *
     * @param requestUrl            request url
     * @param httpAsyncTaskListener HttpAsyncTaskListener instance
     */
    public static void getVirtualAdHtml(String requestUrl, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        // Uses the shared TIME_OUT_SEC as it stands at the time of the call.
        getVirtualAdHtml(requestUrl, TIME_OUT_SEC, httpAsyncTaskListener);
    }

    /**
     * Get Virtual AD Html data
     *
     * @param requestUrl            request url
     * @param timeOutSec            time out (sec)
     * @param httpAsyncTaskListener HttpAsyncTaskListener instance
     */
    public static void getVirtualAdHtml(String requestUrl, int timeOutSec, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "Request virtual AD Html Data");

        if (requestUrl == null) {
            Result result = new Result(196610, "url is null");
            httpAsyncTaskListener.onReceive(result, null);
            return;
        }

        // The request adds no parameters of its own; the map given to execute is empty.
        Map<String, String> paramMap = new HashMap<>();

        HttpAsyncTask asyncTask = new HttpAsyncTask(requestUrl, "GET");
        asyncTask.setTimeOutSec(timeOutSec);
        asyncTask.execute(paramMap, httpAsyncTaskListener);
    }
}
