/*
 * Builds and sends HTTP requests to the auth server for channel binding, player lookup by channel,
 * and profile listing. Each request joins an endpoint path to the auth URL, asks for JSON, fills a
 * flat string map of parameters, and runs through HttpAsyncTask, which hands the result to the
 * caller's listener. The overloads that take an int channel code read the auth URL from
 * PlatformDetails and the game code from Configuration, then call the full versions.
 */
package com.zalvovan.network;

import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.base.PlatformDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelNetwork {
    private static final String logTag = "com.zalvovan.network.ChannelNetwork";

    /**
     * Returns false for a null or empty URL and reports the failure through the listener with a
     * Result and a null second argument, so the caller gets the error on the usual callback path
     * and no request is made.
     */
    private static boolean checkAuthUrl(String authUrl, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        if (!TextUtils.isEmpty(authUrl)) {
            return true;
        }
        httpAsyncTaskListener.onReceive(new Result(65538, "authUrl is null or empty"), null);
        return false;
    }

    public static void setChannel(Map<String, String> map, String authUrl, String channelCode, String gameToken, String gameCode, String playerId, String deviceKey, String targetPlayerId, String nmDeviceKey, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(logTag, "Request setChannel");
        if (checkAuthUrl(authUrl, httpAsyncTaskListener)) {
            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(authUrl + "/channel/set", "POST");
            httpAsyncTask.addHeader("Accept", "application/json");
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("channelCode", channelCode);
            hashMap.put("gameToken", gameToken);
            hashMap.put("gameCode", gameCode);
            hashMap.put("playerId", playerId);
            hashMap.put("deviceKey", deviceKey);
            hashMap.put("targetPlayerId", targetPlayerId);
            hashMap.put("nmDeviceKey", nmDeviceKey);
            // Extra entries are copied after the fixed parameters, so an extra key such as
            // "playerId" overrides the value passed in.
            if (map != null) {
                for (String next : map.keySet()) {
                    hashMap.put(next, map.get(next));
                }
            }
            httpAsyncTask.execute(hashMap, httpAsyncTaskListener);
        }
    }

    public static void requestPlayerInfoByChannelID(String authUrl, String gameToken, String gameCode, String playerId, String channelCode, String channelUserKey, String deviceKey, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(logTag, "Request PlayerInfoByChannelID");
        if (checkAuthUrl(authUrl, httpAsyncTaskListener)) {
            // Same kind of parameter map as setChannel, but sent as a GET to "/channel/get", with
            // no extra-parameter map.
            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(authUrl + "/channel/get", "GET");
            httpAsyncTask.addHeader("Accept", "application/json");
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("gameToken", gameToken);
            hashMap.put("gameCode", gameCode);
            hashMap.put("playerId", playerId);
            hashMap.put("channelCode", channelCode);
            hashMap.put("channelUserKey", channelUserKey);
            hashMap.put("deviceKey", deviceKey);
            httpAsyncTask.execute(hashMap, httpAsyncTaskListener);
        }
    }

    public static void profiles(String authUrl, String playerId, String channelCode, String gameCode, List<String> channelKeys, String gameToken, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(logTag, "Request profiles");
        if (checkAuthUrl(authUrl, httpAsyncTaskListener)) {
            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(authUrl + "/profiles", "POST");
            httpAsyncTask.addHeader("Accept", "application/json");
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("gameCode", gameCode);
            hashMap.put("playerId", playerId);
            // channelCode is optional here: when it is null the key is left out, whereas the other
            // methods always put every parameter.
            if (channelCode != null) {
                hashMap.put("channelCode", channelCode);
            }
            StringBuffer stringBuffer = new StringBuffer();
            // Joins the keys with commas and no spaces, e.g. ["a","b","c"] becomes "a,b,c"; an
            // empty list sends an empty string.
            for (String next : channelKeys) {
                if (stringBuffer.length() > 0) {
                    stringBuffer.append(",");
                }
                stringBuffer.append(next);
            }
            hashMap.put("channelKeys", stringBuffer.toString());
            hashMap.put("gameToken", gameToken);
            httpAsyncTask.execute(hashMap, httpAsyncTaskListener);
        }
    }

    /**
     * The int channel code is sent as its decimal string, e.g. 3 becomes "3".
     */
    public static void setChannel(Map<String, String> map, int channelCode, String gameToken, String playerId, String deviceKey, String targetPlayerId, String nmDeviceKey, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        setChannel(map, PlatformDetails.INSTANCE.get("authUrl"), String.valueOf(channelCode), gameToken, Configuration.getGameCode(), playerId, deviceKey, targetPlayerId, nmDeviceKey, httpAsyncTaskListener);
    }

    /**
     * Note the argument order differs from the full overload: playerId comes before channelCode
     * here and is moved back into place on the call.
     */
    public static void requestPlayerInfoByChannelID(String gameToken, String playerId, int channelCode, String channelUserKey, String deviceKey, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        requestPlayerInfoByChannelID(PlatformDetails.INSTANCE.get("authUrl"), gameToken, Configuration.getGameCode(), playerId, String.valueOf(channelCode), channelUserKey, deviceKey, httpAsyncTaskListener);
    }
}
