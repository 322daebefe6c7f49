/*
 * Builds billing deep-link URIs on the scheme from getScheme, and either starts them through the
 * inherited startDeepLink(Uri) or returns them for the caller to start. Query values are decoded
 * on parsing and re-escaped by Uri.Builder, so each link carries them encoded once.
 */
package net.zalvovan.m.billing.raven.pay.deeplink;

import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager;

import java.util.Set;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * Builds the deep links the billing library sends to other plug-ins and to the game, with the
 * game's scheme nm&lt;gameCode&gt;, and starts them as the common web view does.
 */
public class IAPDeepLinkManager extends CommonWebViewDeepLinkManager {
    private static final String TAG = IAPDeepLinkManager.class.getName();

    /**
     * nm&lt;gameCode&gt;://host/path with the given query, less the names in skip. For example host
     * "termsofservice", path "buylimit/isshow" and query "productCode=p1&amp;host=iap".
     */
    public static void startDeepLink(String host, String path, String query, Set<String> skip) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme()).authority(host).path(path);

        if (!TextUtils.isEmpty(query)) {
            // The prefix makes a hierarchical URI, the only kind whose query Uri splits into
            // names; its "query" scheme and host are never used.
            Uri parsedQuery = Uri.parse("query://query?" + query);
            // Each name appears once with its first value, so "a=1&a=2" forwards only a=1.
            for (String name : parsedQuery.getQueryParameterNames()) {
                // A null skip forwards every name; query "productCode=p1&host=iap" with skip
                // {"host"} forwards only productCode=p1.
                if (skip != null && skip.contains(name)) {
                    continue;
                }
                builder.appendQueryParameter(name, parsedQuery.getQueryParameter(name));
            }
        }

        startDeepLink(builder.build());
    }

    /**
     * The purchase result for the plug-in that asked for it: purchaseResult names its
     * "host/path", and the link carries the result code, its message and the product code.
     */
    public static Uri getPurchaseResultUri(String purchaseResult, IAPResult result, String productCode) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        // Only the first slash splits, so "plugin/a/b" gives authority "plugin" and path "a/b";
        // with no slash the whole string is the authority.
        int slash = purchaseResult.indexOf('/');
        if (slash < 0) {
            builder.authority(purchaseResult);
        } else {
            builder.authority(purchaseResult.substring(0, slash));
            builder.path(purchaseResult.substring(slash + 1));
        }
        // Only getResponse is sent; the result's detail code is not part of the link.
        builder.appendQueryParameter("resultCode", Integer.toString(result.getResponse()));
        builder.appendQueryParameter("resultMsg", result.getMessage());
        // A null product code leaves the parameter out instead of sending it empty.
        if (productCode != null) {
            builder.appendQueryParameter("productCode", productCode);
        }

        Uri uri = builder.build();
        Log.i(TAG, uri.toString());
        return uri;
    }

    /** Tells the game that a purchase gave its reward: app.event.manager/purchase, resultCode 0. */
    public static Uri getRewardUri() {
        return getRewardedUri();
    }
}
