package com.zalvovan.uiview.gamereview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

/**
 * The type Game review deep link manager.
 */
public class GameReviewDeepLinkManager {
    /**
     * Tag for every log line in this class; each built URI is logged at info level.
     */
    private static final String LOG_TAG = GameReviewDeepLinkManager.class.getName();

    /**
     * Gets close uri.
     *
     * @param host the host
     * @return the close uri
     */
    public static Uri getCloseUri(String host) {
        Uri uri = new Uri.Builder()
                .scheme(getScheme())
                .authority(host)
                .path("close")
                .build();

        Log.i(LOG_TAG, uri.toString());
        return uri;
    }

    /**
     * Append close uri.
     *
     * @param closeUriString the close uri string
     * @return the uri
     */
    public static Uri appendClose(String closeUriString) {
        // Keeps the parsed URI's existing scheme, host, path and query, and adds "close=review"
        // after any parameters already there.
        Uri.Builder builder = Uri.parse(closeUriString).buildUpon();

        builder.appendQueryParameter("close", "review");

        Uri uri = builder.build();

        Log.i(LOG_TAG, uri.toString());
        return uri;
    }

    /**
     * Gets callback uri.
     *
     * @param host the host
     * @return the callback uri
     */
    public static Uri getCallbackUri(String host) {
        // Same shape as the close URI, but with the "callback" path.
        Uri uri = new Uri.Builder()
                .scheme(getScheme())
                .authority(host)
                .path("callback")
                .build();

        Log.i(LOG_TAG, uri.toString());
        return uri;
    }

    /**
     * Append callback uri.
     *
     * @param callbackUriString the callback uri string
     * @param scheme            the scheme
     * @return the uri
     */
    public static Uri appendCallback(String callbackUriString, String scheme) {
        Uri.Builder builder = Uri.parse(callbackUriString).buildUpon();

        // The scheme value is percent-encoded as a query value. Any existing "callback" parameter
        // is kept, so a repeated call adds a second one.
        builder.appendQueryParameter("callback", scheme);

        Uri uri = builder.build();

        Log.i(LOG_TAG, uri.toString());
        return uri;
    }

    /**
     * Gets rewarded uri.
     *
     * @return the rewarded uri
     */
    public static Uri getRewardedUri() {
        // Always produces "<scheme>://app.event.manager/purchase?resultCode=0", so the link is
        // routed back into this game through startDeepLink.
        Uri.Builder builder = new Uri.Builder();

        builder.scheme(getScheme());
        builder.authority("app.event.manager");
        builder.path("purchase");
        builder.appendQueryParameter("resultCode", String.valueOf(0));

        Uri uri = builder.build();

        Log.i(LOG_TAG, uri.toString());
        return uri;
    }

    /**
     * The app's own deep-link scheme is "nm" followed by the configured game code. startDeepLink
     * compares against this value to decide where a link is routed.
     */
    public static String getScheme() {
        String appendGameCode = ConfigurationImpl.getInstance().getGameCode();
        return "nm" + appendGameCode;
    }

    /**
     * Start deep link.
     *
     * @param deepLinkUri the deep link uri
     */
    public static void startDeepLink(Uri deepLinkUri) {
        // NEW_TASK is required because the external branch starts the activity from the
        // application context, not from an Activity.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(deepLinkUri);

        // if deepLinkUri uses this game's own scheme, deliver it to the app
        if (deepLinkUri.getScheme().equals(getScheme())) {
            // Links with the game's own scheme are handed to the in-process intent handler and
            // never reach the system resolver.
            ActivityManager.getInstance().onNewIntent(intent);
        } else { // else open it with an external activity
            Context context = ActivityManager.getInstance().getApplicationContext();
            try {
                // If no installed app can handle the URI, the stack trace is printed and the link
                // is silently dropped.
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }
        }
    }
}
