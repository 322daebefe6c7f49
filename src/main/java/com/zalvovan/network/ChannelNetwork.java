package com.zalvovan.network;

import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.base.PlatformDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that build requests to the auth server. Each one reports an empty base URL to the
 * listener instead of sending the request.
 */
public class ChannelNetwork {
    private static final String logTag = "com.zalvovan.network.ChannelNetwork";

    private static boolean checkAuthUrl(String str, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        if (!TextUtils.isEmpty(str)) {
            return true;
        }
        // Fails through the listener with code 65538 and a null second argument. Callers get the
        // error the same way as a network result.
        httpAsyncTaskListener.onReceive(new Result(65538, "authUrl is null or empty"), null);
        return false;
    }

    public static void setChannel(Map<String, String> map, String str, String str2, String str3, String str4, String str5, String str6, String str7, String str8, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(logTag, "Request setChannel");
        if (checkAuthUrl(str, httpAsyncTaskListener)) {
            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(str + "/channel/set", "POST");
            httpAsyncTask.addHeader("Accept", "application/json");
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("channelCode", str2);
            hashMap.put("gameToken", str3);
            hashMap.put("gameCode", str4);
            hashMap.put("playerId", str5);
            hashMap.put("deviceKey", str6);
            hashMap.put("targetPlayerId", str7);
            hashMap.put("nmDeviceKey", str8);
            // Extra entries are copied after the fixed fields, so a key such as "playerId" in map
            // overwrites the value passed in.
            if (map != null) {
                for (String next : map.keySet()) {
                    hashMap.put(next, map.get(next));
                }
            }
            httpAsyncTask.execute(hashMap, httpAsyncTaskListener);
        }
    }

    public static void requestPlayerInfoByChannelID(String str, String str2, String str3, String str4, String str5, String str6, String str7, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(logTag, "Request PlayerInfoByChannelID");
        if (checkAuthUrl(str, httpAsyncTaskListener)) {
            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(str + "/channel/get", "GET");
            httpAsyncTask.addHeader("Accept", "application/json");
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("gameToken", str2);
            hashMap.put("gameCode", str3);
            hashMap.put("playerId", str4);
            hashMap.put("channelCode", str5);
            hashMap.put("channelUserKey", str6);
            hashMap.put("deviceKey", str7);
            httpAsyncTask.execute(hashMap, httpAsyncTaskListener);
        }
    }

    public static void profiles(String str, String str2, String str3, String str4, List<String> list, String str5, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(logTag, "Request profiles");
        if (checkAuthUrl(str, httpAsyncTaskListener)) {
            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(str + "/profiles", "POST");
            httpAsyncTask.addHeader("Accept", "application/json");
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("gameCode", str4);
            hashMap.put("playerId", str2);
            // channelCode is sent only when it is not null. The other fields go in even if they
            // are null.
            if (str3 != null) {
                hashMap.put("channelCode", str3);
            }
            StringBuffer stringBuffer = new StringBuffer();
            // Joins the keys with commas, for example ["a","b"] gives "a,b". An empty list sends
            // an empty string, and a null list throws.
            for (String next : list) {
                if (stringBuffer.length() > 0) {
                    stringBuffer.append(",");
                }
                stringBuffer.append(next);
            }
            hashMap.put("channelKeys", stringBuffer.toString());
            hashMap.put("gameToken", str5);
            httpAsyncTask.execute(hashMap, httpAsyncTaskListener);
        }
    }

    public static void setChannel(Map<String, String> map, int i, String str, String str2, String str3, String str4, String str5, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        // Takes the base URL from PlatformDetails and the game code from Configuration. The
        // numeric channel is sent as its decimal text.
        setChannel(map, PlatformDetails.INSTANCE.get("authUrl"), String.valueOf(i), str, Configuration.getGameCode(), str2, str3, str4, str5, httpAsyncTaskListener);
    }

    public static void requestPlayerInfoByChannelID(String str, String str2, int i, String str3, String str4, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        // Fills in the auth URL and game code, and sends the int channel as its decimal text.
        requestPlayerInfoByChannelID(PlatformDetails.INSTANCE.get("authUrl"), str, Configuration.getGameCode(), str2, String.valueOf(i), str3, str4, httpAsyncTaskListener);
    }
}
