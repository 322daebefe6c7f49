package com.zalvovan.forum.view.common;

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

/**
 * Builds the deep links of the forum web view and starts them. A link of the game's own scheme
 * ("nm" + game code) goes straight to the SDK's deep link dispatcher; any other is started as an
 * activity.
 */
public class ForumWebViewDeepLinkManager {
    private static final String TAG = ForumWebViewDeepLinkManager.class.getName();

    /**
     * Asks the kit the link opens to start the callback deep link of the given kit when it closes.
     */
    public static Uri appendCallback(String url, String callback) {
        Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("callback", callback).build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * Asks the kit the link opens to close the forum first (its close deep link).
     */
    public static Uri appendClose(String url) {
        Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("close", ForumWebViewClient.FORUM_SCHEME).build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * The deep link that tells the kit named by its host that the kit it opened has closed, for
     * example "nmGAME://forum/callback".
     */
    public static Uri getCallbackUri(String kitName) {
        Uri uri = new Uri.Builder().scheme(getScheme()).authority(kitName).path("callback").build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * The deep link that closes the kit named by its host, for example "nmGAME://forum/close".
     */
    public static Uri getCloseUri(String kitName) {
        Uri uri = new Uri.Builder().scheme(getScheme()).authority(kitName).path("close").build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    public static String getIAPScheme() {
        return "nmiap" + ConfigurationImpl.getInstance().getGameCode();
    }

    /**
     * The billing kit's purchase deep link for a product the page offers.
     */
    public static Uri getPurchaseUri(String trackingId, String productCode) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getIAPScheme());
        builder.authority("purchase");
        builder.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
        builder.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());
        builder.appendQueryParameter("productCode", productCode);
        builder.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
        builder.appendQueryParameter("trackingId", trackingId);
        builder.appendQueryParameter("pMode", "WV");
        builder.appendQueryParameter("callbackUri", "app.event.manager/purchase");

        Set<String> keys = NetworkExtensionCache.getInstance().keySet();
        if (keys != null) {
            for (String key : keys) {
                builder.appendQueryParameter(key, NetworkExtensionCache.getInstance().get(key));
            }
        }

        String world = SessionImpl.getInstance().getWorld();
        if (!TextUtils.isEmpty(world)) {
            builder.appendQueryParameter("worldId", world);
        }

        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /**
     * The app event deep link that tells the game's reward listener of a reward.
     */
    public static Uri getRewardedUri() {
        Uri uri = new Uri.Builder().scheme(getScheme()).authority("app.event.manager").path("purchase")
                .appendQueryParameter("resultCode", "0").build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    public static String getScheme() {
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }

    public static void startDeepLink(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (getScheme().equals(uri.getScheme())) {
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
