/*
 * Builds and launches deep-link URIs for the notice views. getPurchaseUri builds a "nmiap" +
 * gameCode scheme URI with authority "purchase", and its query carries market, game code, product,
 * player, tracking id, a fixed pMode and callback, every NetworkExtensionCache entry, and the
 * world id when one is set. startDeepLink fires an ACTION_VIEW intent for a URI from the
 * application context.
 */
package com.zalvovan.uiview.notice;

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

public class NoticeDeepLinkManager {

    private static final String TAG = NoticeDeepLinkManager.class.getName();

    public static Uri getPurchaseUri(String trackingId, String productCode){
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

        // NetworkExtension Cache
        Set<String> networkKeys = NetworkExtensionCache.getInstance().keySet();
        // Cache entries are appended after the fixed parameters. A cache key equal to a fixed name
        // adds a second value rather than replacing the first.
        if(networkKeys != null){
            for(String key : networkKeys){
                String value = NetworkExtensionCache.getInstance().get(key);
                builder.appendQueryParameter(key, value);
            }
        }

        String worldId = SessionImpl.getInstance().getWorld();
        // worldId is added only when the session has a non-empty world.
        if (!TextUtils.isEmpty(worldId)) {
            builder.appendQueryParameter("worldId", worldId);
        }

        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    public static void startDeepLink(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from an application
        // context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        Context context = ActivityManager.getInstance().getApplicationContext();
        try{
            context.startActivity(intent);
        }catch(ActivityNotFoundException notFoundE){
            notFoundE.printStackTrace();
        }
    }

    public static String getScheme(){
        return  "nm" + ConfigurationImpl.getInstance().getGameCode();
    }

    public static String getIAPScheme(){
        return  "nmiap" + ConfigurationImpl.getInstance().getGameCode();
    }

}
