/*
 * Builds and launches deep-link URIs for the web view. Two schemes are derived from the configured
 * game code: getScheme for the game's own links and getIAPScheme for purchases. The append helpers
 * add query parameters to an existing URL, and the get helpers build URIs from scratch.
 * startDeepLink delivers a game-scheme URI in-process through ActivityManager.onNewIntent and
 * sends any other URI to the system from the application context.
 */
package com.zalvovan.uiview.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.util.Set;

public class CommonWebViewDeepLinkManager {
    private static final String logTag = CommonWebViewDeepLinkManager.class.getName();

    /**
     * The parameter is appended, not replaced, so any callback already in the URL stays and a
     * second one follows it.
     */
    public static Uri appendCallback(String url, String callback) {
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendQueryParameter("callback", callback);

        Uri uri = uriBuilder.build();
        Log.i(logTag, uri.toString());

        return uri;
    }

    public static Uri appendClose(String url) {
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendQueryParameter("close", CommonWebViewClient.COMMONWEBVIEW_SCHEME);

        Uri uri = uriBuilder.build();
        Log.i(logTag, uri.toString());

        return uri;
    }

    /**
     * resultCode becomes the authority and callback the path; getCloseUri builds the same shape
     * with close.
     */
    public static Uri getCallbackUri(String resultCode) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(getScheme());
        uriBuilder.authority(resultCode);
        uriBuilder.path("callback");

        Uri uri = uriBuilder.build();
        Log.i(logTag, uri.toString());

        return uri;
    }

    public static Uri getCloseUri(String resultCode) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(getScheme());
        uriBuilder.authority(resultCode);
        uriBuilder.path("close");

        Uri uri = uriBuilder.build();
        Log.i(logTag, uri.toString());

        return uri;
    }

    /**
     * Purchase scheme: "nmiap" followed by the game code.
     */
    public static String getIAPScheme() {
        return "nmiap" + ConfigurationImpl.getInstance().getGameCode();
    }

    /**
     * Parameters go in a fixed order: store, game, product, player, tracking id, the WV mode and
     * the event-manager callback. Every NetworkExtensionCache entry comes next, and worldId comes
     * last, only when the session has a world.
     */
    public static Uri getPurchaseUri(String trackingId, String productCode) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(getIAPScheme());
        uriBuilder.authority("purchase");

        uriBuilder.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
        uriBuilder.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());

        uriBuilder.appendQueryParameter("productCode", productCode);
        uriBuilder.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
        uriBuilder.appendQueryParameter("trackingId", trackingId);

        uriBuilder.appendQueryParameter("pMode", "WV");
        uriBuilder.appendQueryParameter("callbackUri", "app.event.manager/purchase");

        // Each cached key is added under its own name with the value read back through get.
        Set<String> set = NetworkExtensionCache.getInstance().keySet();
        if (set != null) {
            for (String key : set) {
                uriBuilder.appendQueryParameter(key, NetworkExtensionCache.getInstance().get(key));
            }
        }

        String world = SessionImpl.getInstance().getWorld();
        if (!TextUtils.isEmpty(world)) {
            uriBuilder.appendQueryParameter("worldId", world);
        }

        Uri uri = uriBuilder.build();
        Log.i(logTag, uri.toString());

        return uri;
    }


    /**
     * Uses the same host and path that purchase URIs name as callbackUri, with resultCode set to
     * 0.
     */
    public static Uri getRewardedUri() {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(getScheme());
        uriBuilder.authority("app.event.manager");
        uriBuilder.path("purchase");

        uriBuilder.appendQueryParameter("resultCode", "0");

        Uri uri = uriBuilder.build();
        Log.i(logTag, uri.toString());
        return uri;
    }

    /**
     * The game's own scheme: "nm" followed by the game code. handleUrl compares it
     * case-insensitively, while startDeepLink compares it exactly.
     */
    public static String getScheme() {
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }

    /**
     * NEW_TASK is set because non-game URIs are started from the application context rather than
     * an activity. Game-scheme URIs never leave the process. Others go to the system, where a
     * missing handler is only logged.
     */
    public static void startDeepLink(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        if (uri.getScheme().equals(getScheme())) {
            ActivityManager.getInstance().onNewIntent(intent);
        } else {
            Context context = ActivityManager.getInstance().getApplicationContext();

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
