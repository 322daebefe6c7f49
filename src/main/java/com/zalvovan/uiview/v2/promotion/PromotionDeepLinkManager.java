/*
 * Builds app-scheme URIs for promotion results, callbacks and closes, appends query flags to web
 * URLs, and dispatches URIs. The scheme is "nm" plus the configured game code. startDeepLink hands
 * URIs with that scheme to the in-app ActivityManager and launches any other URI as a system VIEW
 * intent.
 */
package com.zalvovan.uiview.v2.promotion;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

public class PromotionDeepLinkManager {
    private static final String TAG = PromotionDeepLinkManager.class.getName();

    /**
     * Reward result URI; its resultCode query value is always "0".
     */
    public static Uri getRewardedUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority("app.event.manager");
        builder.path("purchase");
        builder.appendQueryParameter("resultCode", "0");

        Uri uri = builder.build();

        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * popupKey is sent as its decimal string. The type and purchaseResult parameters are fixed
     * values, the same on every call.
     */
    public static Uri getPurchaseUri(String trackingId, String productCode, int popupKey) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority("iap");
        builder.path("purchase");
        builder.appendQueryParameter("productCode", productCode);
        builder.appendQueryParameter("popupKey", String.valueOf(popupKey));
        builder.appendQueryParameter("trackingId", trackingId);
        builder.appendQueryParameter("type", "PR");

        builder.appendQueryParameter("purchaseResult", "promotion");

        Uri uri = builder.build();

        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * kitName becomes the URI authority, with "callback" as the path.
     */
    public static Uri getCallbackUri(String kitName) {
        Uri.Builder builder = new Uri.Builder();
        Uri uri = builder.scheme(getScheme()).authority(kitName).path("callback").build();

        Log.i(TAG, uri.toString());
        return uri;
    }

    public static Uri getCloseUri(String kitName) {
        Uri.Builder builder = new Uri.Builder();
        Uri uri =  builder.scheme(getScheme()).authority(kitName).path("close").build();

        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * Keeps the URL's existing query and adds close=promotion after it. Uri.Builder
     * percent-encodes the added value.
     */
    public static Uri appendClose(String url) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("close", "promotion");
       Uri uri =  builder.build();
        Log.i(TAG, uri.toString());

        return uri;
    }

    public static Uri appendCallback(String url, String callback) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("callback", callback);
        Uri uri =  builder.build();
        Log.i(TAG, uri.toString());

        return uri;
    }

    public static void startDeepLink(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Required because the activity may be started from the application context rather than
        // from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        // A matching scheme means the URI targets this app, so it is delivered in-process through
        // onNewIntent instead of through the system.
        if(uri.getScheme().equals(getScheme())) {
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

    /**
     * A game code of "abc" gives the scheme "nmabc". The code is read on every call, so the scheme
     * follows the current configuration.
     */
    public static String getScheme() {
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }
}
