/*
 * Extends the common deep-link manager with one static helper that tags a kit URL with the forum's
 * scheme as its close parameter and logs the built URI.
 */
package com.zalvovan.forum.view.common;

import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager;

/**
 * Builds the deep links of the forum web view and starts them, as the common web view does; the
 * kit a link opens is asked to close the forum first.
 */
public class ForumWebViewDeepLinkManager extends CommonWebViewDeepLinkManager {
    private static final String TAG = ForumWebViewDeepLinkManager.class.getName();

    /**
     * Asks the kit the link opens to close the forum first (its close deep link).
     */
    public static Uri appendClose(String url) {
        // appendQueryParameter encodes the value and keeps any query the URL already has.
        Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("close", ForumWebViewClient.FORUM_SCHEME).build();
        Log.i(TAG, uri.toString());
        return uri;
    }
}
