/*
 * Builds the deep-link URIs used by the terms-of-service flow and dispatches them. Most links use
 * getScheme, which is "nm" plus the configured game code, with a caller-given host and a fixed
 * path; purchase links use getIAPScheme instead. startDeepLink compares a link's scheme with
 * getScheme. A match goes to ActivityManager.onNewIntent inside the app, and anything else starts
 * as a new-task VIEW intent through the application context.
 */
package com.zalvovan.uiview.tos;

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
import com.zalvovan.uiview.TermsOfService;

import java.util.Map;
import java.util.Set;

public class TosDeepLinkManager {
    private static final String TAG = TosDeepLinkManager.class.getName();

    public static Uri getCallbackUri(String host) {
        Uri parsedUri = null;
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme())
                .authority(host)
                .path("callback");
        parsedUri = builder.build();
        Log.i(TAG, parsedUri.toString());

        return parsedUri;
    }

    public static Uri getCloseUri(String host) {
        Uri parsedUri = null;
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme())
                .authority(host)
                .path("close");
        parsedUri = builder.build();
        Log.i(TAG, parsedUri.toString());

        return parsedUri;
    }

    public static Uri getIsShowUri(String host, boolean result, Map<String, String> extras) {
        Uri parsedUri = null;
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme())
                .authority(host)
                .path("buylimit")
                .appendPath("isshow")
                .appendQueryParameter("result", String.valueOf(result));

        if (extras != null && extras.size() > 0) {
            for (String key: extras.keySet()) {
                if (!TextUtils.isEmpty(key) && !key.equalsIgnoreCase("host")) {
                    builder.appendQueryParameter(key, extras.get(key));
                }
            }
        }
        parsedUri = builder.build();
        Log.i(TAG, parsedUri.toString());

        return parsedUri;
    }

    /**
     * Same shape as getIsShowUri but under buylimit/level, with the level number sent in the
     * result parameter.
     */
    public static Uri getLimitLevelUri(String host, int level, Map<String, String> extras) {
        Uri parsedUri = null;
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme())
                .authority(host)
                .path("buylimit")
                .appendPath("level")
                .appendQueryParameter("result", String.valueOf(level));

        if (extras != null && extras.size() > 0) {
            for (String key: extras.keySet()) {
                if (!TextUtils.isEmpty(key) && !key.equalsIgnoreCase("host")) {
                    builder.appendQueryParameter(key, extras.get(key));
                }
            }
        }
        parsedUri = builder.build();
        Log.i(TAG, parsedUri.toString());

        return parsedUri;
    }

    /**
     * A fixed link to host app.event.manager at path purchase with resultCode 0; getPurchaseUri
     * passes this same host and path as its callbackUri.
     */
    public static Uri getRewardedUri() {
        Uri parsedUri = null;
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority("app.event.manager");
        builder.path("purchase");
        builder.appendQueryParameter("resultCode", "0");
        parsedUri = builder.build();
        Log.i(TAG, parsedUri.toString());

        return parsedUri;
    }

    /**
     * Uses the same app.event.manager host with path coppa/resetsession, and unlike the other
     * builders it is not logged.
     */
    public static Uri getParentCanceledUri() {
        Uri parsedUri = null;
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority("app.event.manager");
        builder.path("coppa/resetsession");
        parsedUri = builder.build();

        return parsedUri;
    }

    /**
     * location is always TermsOfService.BUY_LIMIT and level is added only when non-null. Extras
     * are skipped when the key is empty or is location or showResult in any case.
     */
    public static Uri getShowResultCallbackUri(String host, String viewState, String buyLimitLevel, Map<String, String> extras) {
        Uri parsedUri = null;
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme())
                .authority(host)
                .path("showResult")
                .appendQueryParameter("location", String.valueOf(TermsOfService.BUY_LIMIT))
                .appendQueryParameter("viewState", viewState);

        if (buyLimitLevel != null) {
            builder.appendQueryParameter("level", buyLimitLevel);    // level이 음수인 경우도 포함
        }

        if (extras != null && extras.size() > 0) {
            for (String key: extras.keySet()) {
                if (!TextUtils.isEmpty(key) && !key.equalsIgnoreCase("location") && !key.equalsIgnoreCase("showResult")) {
                    builder.appendQueryParameter(key, extras.get(key));
                }
            }
        }

        parsedUri = builder.build();

        Log.i(TAG, parsedUri.toString());

        return parsedUri;
    }

    /**
     * buildUpon keeps the parsed URL's existing query, so callback is added after any parameters
     * already present.
     */
    public static Uri appendCallback(String advertisementUrl, String callback) {

        Uri.Builder builder  = Uri.parse(advertisementUrl).buildUpon();
        builder.appendQueryParameter("callback", callback);
        Uri url = builder.build();
        Log.i(TAG, url.toString());

        return url;
    }

    /**
     * Adds close=termsofservice the same way, keeping the rest of the URL.
     */
    public static Uri appendClose(String noticeUrl) {

        Uri.Builder builder  = Uri.parse(noticeUrl).buildUpon();
        builder.appendQueryParameter("close", "termsofservice");
        Uri url = builder.build();
        Log.i(TAG, url.toString());

        return url;
    }

    /**
     * The game code sets every link's scheme, and that scheme decides whether startDeepLink
     * handles a link in-process.
     */
    public static String getScheme() {
        return "nm"+ ConfigurationImpl.getInstance().getGameCode();
    }

    public static String getIAPScheme() {
        return "nmiap"+ConfigurationImpl.getInstance().getGameCode();
    }

    /**
     * The fixed purchase parameters come first, then every NetworkExtensionCache entry, then
     * worldId when it is present.
     */
    public static Uri getPurchaseUri(String trackingId, String productSeq) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getIAPScheme());
        builder.authority("purchase");
        builder.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
        builder.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());
        builder.appendQueryParameter("productCode", productSeq);
        builder.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
        builder.appendQueryParameter("trackingId", trackingId);
        builder.appendQueryParameter("pMode", "WV");
        builder.appendQueryParameter("callbackUri", "app.event.manager/purchase");

        Set<String> keys = NetworkExtensionCache.getInstance().keySet();
        if (keys != null) {
            for (String key: keys) {
                builder.appendQueryParameter(key,
                        NetworkExtensionCache.getInstance().get(key));
            }
        }

        // IAP Deep Link null value is not allowed.
        String worldId = SessionImpl.getInstance().getWorld();
        if (!TextUtils.isEmpty(worldId)) {
            builder.appendQueryParameter("worldId", worldId);
        }

        Uri parsedUri = builder.build();
        Log.i(TAG, parsedUri.toString());

        return parsedUri;
    }

    public static void startDeepLink(Uri deepLinkUri) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(deepLinkUri);

        // The scheme comparison is exact and case-sensitive; links with the app's own scheme skip
        // the system resolver.
        if (deepLinkUri.getScheme().equals(getScheme())) {
            ActivityManager.getInstance().onNewIntent(i);
        } else {
            Context context = ActivityManager.getInstance().getApplicationContext();

            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
