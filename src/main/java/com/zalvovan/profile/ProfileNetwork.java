/*
 * Builds and sends the two tag HTTP requests: setTag posts a JSON body to the profiles URL plus
 * /tag/client/set, and getTag sends a GET to the profiles URL plus /tag/get with a string map as
 * its body. Both read their fields from a TagDetails filled by the caller, add JSON Accept and
 * Content-Type headers, and pass the reply to the given HttpAsyncTask listener without inspecting
 * it.
 */
package com.zalvovan.profile;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileNetwork {
    private static final String TAG = ProfileNetwork.class.getName();

    /**
     * Plain carrier with package-private fields that ProfileImpl fills directly; fields it does
     * not set stay null.
     */
    public static class TagDetails {
        String appCode;
        String tagCode;
        String gameToken;
        String joinedCountryCode;
        String playerId;
        String characterId;
    }

    // MARK : Tag
    public static void setTag(final String profilesUrl,
                              final TagDetails details,
                              final HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "setTag");

        // The path is appended directly to the given base URL.
        final String url = String.format("%s/tag/client/set", profilesUrl);

        JSONObject body = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so unset fields are left out of
            // the body instead of being sent as null.
            body.put("appCode",               details.appCode);
            body.put("tagCode",               details.tagCode);
            body.put("gameToken",             details.gameToken);
            body.put("playerId",             details.playerId);
            // characterId is sent only when it is non-empty.
            if (!TextUtils.isEmpty(details.characterId)) {
                body.put("characterId",       details.characterId);
            }
            body.put("joinedCountryCode",    details.joinedCountryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");

        task.execute(body, listener);
    }
    public static void getTag(final String profilesUrl,
                              final TagDetails details,
                              final HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "getTag");

        final String url = String.format("%s/tag/get", profilesUrl);

        // Unlike setTag, the body is a String map, and a null appCode or playerId is stored as a
        // null value.
        Map<String, String> body = new HashMap<>();
        body.put("appCode",               details.appCode);
        body.put("playerId",              details.playerId);
        if (!TextUtils.isEmpty(details.characterId)) {
            body.put("characterId",       details.characterId);
        }

        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");

        task.execute(body, listener);
    }
}
