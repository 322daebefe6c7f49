/*
 * Sends promotion HTTP requests through HttpAsyncTask, which runs them and reports the result to
 * the given listener. The GET overload of requestPromotionViewInfo puts game code, app version,
 * market, user id and platform into the query string. The POST overload sends the same fields plus
 * location and exposures as a JSON body. appClick builds an attribution click URL from an
 * AttributionData holder.
 */
package com.zalvovan.uiview.v2.promotion;

import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionNetwork {
    private static final String TAG = PromotionNetwork.class.getName();
    /**
     * Path that appClick appends to the base URL.
     */
    private static String APP_CLICK = "/ver1/app/click";

    public static void requestPromotionViewInfo(Context context, String url, String playerID, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "Request popupInfo");
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(url);
        stringBuffer.append("?gameCode=");
        stringBuffer.append(Configuration.getGameCode());
        stringBuffer.append("&version=");
        stringBuffer.append(Utils.getAppVersion(context));
        stringBuffer.append("&market=");
        stringBuffer.append(Configuration.getMarket());
        stringBuffer.append("&userId=");
        stringBuffer.append(playerID);
        stringBuffer.append("&platform=NMP");
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(stringBuffer.toString(), "GET");
        // The map stays empty because every parameter is already in the query string.
        HashMap<String, String> params = new HashMap<>();
        httpAsyncTask.execute(params, httpAsyncTaskListener);
    }

    /**
     * openHistory is sent under "exposures" as a JSON array, not as a string.
     */
    public static void requestPromotionViewInfo(Context context, String url, String playerId, int location, JSONArray openHistory, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "Request popupInfo : " + location);
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        JSONObject params = new JSONObject();
        try {
            params.put("gameCode", Configuration.getGameCode());
            params.put("version", Utils.getAppVersion(context));
            params.put("market", Configuration.getMarket());
            params.put("userId", playerId);
            params.put("platform", "NMP");
            params.put("location", location);
            params.put("exposures", openHistory);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both headers declare JSON, for the request body and for the expected response.
        httpAsyncTask.addHeader("Accept", "application/json");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        httpAsyncTask.execute(params, httpAsyncTaskListener);
    }

    /**
     * Mutable holder filled by the caller, where each field becomes one query parameter in
     * appClick.
     */
    public static class AttributionData {
        public String platformAdId;
        public int adKey;
        public String gameCode;
        public String deviceKey;
        public String channelUserId;
    }

    /**
     * Produces baseUrl + "/ver1/app/click" followed by the query. adKey is appended as its decimal
     * value, and the other fields are appended as their string values.
     */
    public static void appClick(String baseUrl, AttributionData data, HttpAsyncTask.HttpAsyncTaskListener listener) {
        StringBuffer urlStringBuffer = new StringBuffer();
        urlStringBuffer.append(baseUrl);
        urlStringBuffer.append(APP_CLICK);
        urlStringBuffer.append("?targetGameCode=");
        urlStringBuffer.append(data.gameCode);
        urlStringBuffer.append("&adKey=");
        urlStringBuffer.append(data.adKey);
        urlStringBuffer.append("&deviceKey=");
        urlStringBuffer.append(data.deviceKey);
        urlStringBuffer.append("&platformAdId=");
        urlStringBuffer.append(data.platformAdId);
        urlStringBuffer.append("&channelUserId=");
        urlStringBuffer.append(data.channelUserId);
        // channelUserId is sent a second time, under the name userId.
        urlStringBuffer.append("&userId=");
        urlStringBuffer.append(data.channelUserId);
        HttpAsyncTask nmConnector = new HttpAsyncTask(urlStringBuffer.toString(), "GET");
        // No parameter map is passed, because every value is already in the URL.
        nmConnector.execute(listener);

        Log.v(TAG, "appClick");
    }
}
