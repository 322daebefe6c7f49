/*
 * Builds deep-link URIs and opens them with a VIEW intent from the application context.
 * getPurchaseUri uses the "nmiap" + game code scheme with store, game, product, player and
 * tracking parameters, then adds every network extension cache entry and, when the session has
 * one, a world id. getRewardedUri uses the "nm" + game code scheme. Its authority and path match
 * the purchase link's callbackUri.
 */
package com.zalvovan.uiview.customersupport;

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

public class CustomerSupportDeepLinkManager {

    private static final String TAG = CustomerSupportDeepLinkManager.class.getName();

    public static Uri getRewardedUri() {
        Uri.Builder build = new Uri.Builder();
        build.scheme(getScheme());
        build.authority("app.event.manager");

        build.path( "purchase" );

        build.appendQueryParameter("resultCode", "0" );

        Uri uri = build.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    public static Uri getPurchaseUri(String trackingId, String productCode) {
        // get deeplink uri
        Uri.Builder build = new Uri.Builder();
        build.scheme(getIAPScheme());
        build.authority("purchase");
        build.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
        build.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());
        build.appendQueryParameter("productCode", productCode);
        build.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());

        build.appendQueryParameter("trackingId", trackingId);
        build.appendQueryParameter("pMode", "WV");

        // The callback names the same authority and path that getRewardedUri builds.
        build.appendQueryParameter("callbackUri", "app.event.manager/purchase");

        // Cache entries are appended after the fixed parameters; appendQueryParameter adds rather
        // than replaces, so a cache key equal to a fixed name appears twice.
        Set<String> keys = NetworkExtensionCache.getInstance().keySet();
        if (null != keys) {
            for (String key : keys) {
                String value = NetworkExtensionCache.getInstance().get(key);
                build.appendQueryParameter(key, value);
            }
        }

        String world = SessionImpl.getInstance().getWorld();
        // worldId is left out when the world is null or empty.
        if (!TextUtils.isEmpty(world)) {
            build.appendQueryParameter("worldId", world);
        }

        Uri uri = build.build();
        com.zalvovan.Log.i(TAG, uri.toString());
        return uri;
    }

    public static void startDeepLink( Uri uri) {
        Intent intent =new Intent();
        intent.setAction("android.intent.action.VIEW");
        // NEW_TASK is needed because the intent is started from the application context rather
        // than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        Context ctx = ActivityManager.getInstance().getApplicationContext();
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String getScheme() {
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }

    public static String getIAPScheme() {
        return "nmiap" + ConfigurationImpl.getInstance().getGameCode();
    }
}
