/*
 * Builds and starts HTTP requests for sign-in, access, profile lookup and the buddy list, each on
 * a new HttpAsyncTask that reports to the caller's listener. Sign-in sends the persistent token as
 * a POST parameter. The other calls join the given cookie list into one Cookie header with
 * getCookieString and add a versioned path segment after the request URL.
 */
package com.zalvovan.everynetmarble;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.CipherOption;
import com.zalvovan.util.SimpleCrypto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EveryZalvovanNetwork {
    private static final String TAG = EveryZalvovanNetwork.class.getName();
	/**
	 * Access and profile calls put PROFILE_VERSION in the path, and the buddy list puts
	 * COMMUNITY_VERSION there.
	 */
	private static final String PROFILE_VERSION = "v2-2";
	private static final String COMMUNITY_VERSION = "v2-3";

    public static void applicationSignIn(String requestUrl,
                                String gameCode,
                                String locale,
                                String token,
                                HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request applicationSignIn");

        Map<String, String> map = new HashMap<String, String>();

        map.put("persistentSignToken", token);
        map.put("gameCode", gameCode);
        map.put("locale", locale);
        map.put("isPersisted", "true");

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(requestUrl, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");
        httpAsyncTask.execute(map, listener);
    }

    /**
     * Appends "; " after every entry, so ["a=1", "b=2"] becomes "a=1; b=2; " with a trailing
     * separator, and an empty list yields an empty string.
     */
    public static String getCookieString(List<String> cookie) {
        StringBuilder sb = new StringBuilder();
        for(String str : cookie) {
            sb.append(str.concat("; "));
        }
        String cookieString = sb.toString();

        return cookieString;
    }

    public static void access(String requestUrl,
                       final List<String> cookie,
                       String gameCode,
                       HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.v(TAG, "Request access");

        // For requestUrl "base" and gameCode "G" this yields "base/v2-2/access/G".
        String baseUrl = String.format("%s/%s/access/%s", requestUrl, PROFILE_VERSION, gameCode);
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(baseUrl, "PUT");

        httpAsyncTask.addHeader("Accept", "*/*");
        httpAsyncTask.addHeader("Cookie", getCookieString(cookie));

        Map<String, String> map = new HashMap<String, String>();
        // The PUT is sent with an empty parameter map, so the request carries only the URL and
        // headers.
        httpAsyncTask.execute(map, listener);
    }

    public static void getProfiles(String requestUrl,
                            CipherOption cipherOption,
                            List<String> cookie,
                            String cnKey,
                            HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.v(TAG, "Request getProfiles");
        String baseUrl = String.format("%s/%s/profiles", requestUrl, PROFILE_VERSION);
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(baseUrl, "GET");
        httpAsyncTask.addHeader("Accept", "*/*");
        httpAsyncTask.addHeader("Cookie", getCookieString(cookie));

        String cn = null;
        // The cn value is encrypted with the caller's cipher option before it is sent. If
        // encryption throws, the listener at once gets an error Result with a null body, and no
        // request is made.
        try {
            cn = SimpleCrypto.encrypt(cnKey, cipherOption);

        } catch (Exception e) {
            e.printStackTrace();

            Result result = new Result(196610, "Fail to encrypt 'cn', Check your parameter.");
            listener.onReceive(result, null);
            return;
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("cn", cn);

        httpAsyncTask.execute(map, listener);
    }

    public static void getBuddyList(String requestUrl,
                             final List<String> cookie,
                             HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.v(TAG, "Request getBuddyList");
        String baseUrl = String.format("%s/%s/buddies", requestUrl, COMMUNITY_VERSION);
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(baseUrl, "GET");

        httpAsyncTask.addHeader("Content-type", "text/plain");
        httpAsyncTask.addHeader("Cookie", getCookieString(cookie));
        // Unlike the other calls, this one executes without a parameter map.
        httpAsyncTask.execute(listener);
    }

}
