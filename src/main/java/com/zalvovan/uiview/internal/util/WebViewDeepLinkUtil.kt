/*
 * Builds and launches deep links for an embedded web view. Incoming URIs are read for query
 * parameters, and new URIs are built on the app's own scheme for callback, close, reward and
 * purchase. Most start methods end in startDeepLink. That method sends URIs on the app's own
 * scheme to ActivityManager.onNewIntent and all other schemes to startActivity. SCHEME and
 * SCHEME_IAP are read from ConfigurationImpl on every access. Clipboard text, JavaScript callbacks
 * and purchase parameters from SessionImpl and NetworkExtensionCache are gathered on each call
 * rather than cached here.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.util.Utils
import org.json.JSONObject
import java.net.URISyntaxException

object WebViewDeepLinkUtil {
    private val logTag = WebViewDeepLinkUtil::class.java.name

    const val HOST_CURRENT_KIT: String = "nmwebview"
    const val HOST_APP_EVENT: String = "app.event.manager"

    const val PATH_PURCHASE = "purchase"
    const val PATH_SHOW = "show"
    const val PATH_REWARD = "reward"
    const val PATH_COPY = "copy"
    const val PATH_PASTE = "paste"
    const val PATH_RUN = "run"

    const val SCHEME_MARKET = "market";
    const val SCHEME_INTENT = "intent";

    /**
     * Recomputed on every read, so it follows the current game code. Without a configuration
     * instance it falls back to the bare prefix.
     */
    val SCHEME: String
        get() = "nm" + (ConfigurationImpl.getInstance()?.gameCode ?: "")

    val SCHEME_IAP: String
        get() = "nmiap" + (ConfigurationImpl.getInstance()?.gameCode ?: "")

    /**
     * With kitName "shop" this builds "<SCHEME>://shop/callback". Uri.Builder makes the path
     * absolute because an authority is set.
     */
    fun getCallbackUri(kitName: String): Uri {
        val builder = Uri.Builder()
        builder.scheme(SCHEME)
        builder.authority(kitName)
        builder.path("callback")

        val uri = builder.build()
        Log.i(logTag, uri.toString())
        return uri
    }

    /**
     * A null closeId becomes an empty value, so the close id parameter is present on every close
     * URI.
     */
    fun getCloseUri(kitName: String, closeId: String?): Uri {
        val builder = Uri.Builder()
        builder.scheme(SCHEME)
        builder.authority(kitName)
        builder.path(WebViewBroadcast.ACTION_CLOSE)
        builder.appendQueryParameter(WebViewBroadcast.EXTRA_CLOSE_ID, closeId ?: "")

        val uri = builder.build()
        Log.i(logTag, uri.toString())
        return uri
    }

    /**
     * Routes to the app event host under the purchase path, with result code "0".
     */
    fun getRewardedUri(): Uri {
        val builder = Uri.Builder()
        builder.scheme(SCHEME)
        builder.authority(HOST_APP_EVENT)
        builder.path(PATH_PURCHASE)
        builder.appendQueryParameter(WebViewBroadcast.EXTRA_RESULT_CODE, "0")

        val uri = builder.build()
        Log.i(logTag, uri.toString())
        return uri
    }

    /**
     * Strips every "/" from value and then compares without regard to case. For example "/Copy/"
     * matches "copy". A null value matches only a null compare.
     */
    fun matches(value: String?, compare: String?): Boolean {
        val newValue = value?.replace("/", "")
        return newValue.equals(compare, true)
    }

    /**
     * The deep link is launched before the close request, so the target is started while the view
     * still exists.
     */
    fun startAppEventDeepLink(activity: Activity, uri: Uri, trackingId: String) {
        startDeepLink(activity, uri)
        WebViewBroadcast.requestClose(WebViewResult.RESULT_OK, trackingId)
    }

    /**
     * Only the "text" query parameter is copied. Nothing happens if context is null or the service
     * does not cast to ClipboardManager.
     */
    fun startCopyDeepLink(context: Context?, uri: Uri) {
        val copyText = uri.getQueryParameter("text")
        Log.v("copyText", copyText)
        if (!copyText.isNullOrEmpty()) {
            val cm = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            val clip = ClipData.newPlainText("simple text", copyText)
            cm?.setPrimaryClip(clip)
        } else {
            Log.w(logTag, "copyText is null or empty")
        }
    }

    fun startDeepLink(context: Context?, deepLink: String?) {
        // A null link is parsed as an empty URI, which has no scheme, so the overload below logs
        // it and returns.
        val uri = Uri.parse(deepLink ?: "")
        startDeepLink(context, uri)
    }

    fun startDeepLink(context: Context?, uri: Uri) {
        if (context == null) {
            Log.w(logTag, "context is null")
            return
        }

        val scheme = uri.scheme
        if (scheme == null) {
            Log.e(logTag, "invalid uri : $uri")
            return
        }

        Log.v(logTag, "deeplink : $uri");

        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Starting an activity from a non-Activity context needs a new task.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Links on the app's own scheme are handed to ActivityManager in-process instead of going
        // through the system resolver.
        if (scheme == WebViewDeepLinkUtil.SCHEME) {
            ActivityManager.getInstance().onNewIntent(intent)
        } else {
            try {
                context.startActivity(intent)
            } catch(e: Exception) {
                // Failures to start an external activity are only printed, so callers get no
                // signal.
                e.printStackTrace()
            }
        }
    }

    fun startIntentDeepLink(activity: Activity, uri: Uri, webView: WebView?) {
        // Declared outside the try so the catch blocks can still read the parsed intent's extras
        // and package.
        var intent: Intent? = null
        try {
            intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
            activity.startActivity(intent)
        } catch(e: URISyntaxException) {
            e.printStackTrace()
        } catch(e: ActivityNotFoundException) {
            // Fallback order: first load browser_fallback_url in the web view, then open the
            // market details page for the intent's package. If neither is present, nothing is
            // launched.
            var url = intent?.getStringExtra("browser_fallback_url")
            if (!url.isNullOrEmpty()) {
                webView?.loadUrl(url)
                return
            }

            val packageName = intent?.`package`
            if (!packageName.isNullOrEmpty()) {
                url = "$SCHEME_MARKET://details?id=$packageName"
                startDeepLink(activity, url)
                return
            }
        }
    }

    fun startOtherKitDeepLink(activity: Activity, uri: Uri, closeKitName: String, callbackKitName: String, trackingId: String) {
        // Adds the kit to close, the tracking id as close id, and the kit to call back.
        // startDeepLink then routes the URI by its scheme.
        var newUri = uri.buildUpon()
            .appendQueryParameter("close", closeKitName)
            .appendQueryParameter(WebViewBroadcast.EXTRA_CLOSE_ID, trackingId)
            .appendQueryParameter("callback", callbackKitName)
            .build()

        startDeepLink(activity, newUri)
    }

    /** Hands the clipboard to [callback] only on a page on the host of [pageUrl], the page the view was opened with. */
    fun startPasteDeepLink(context: Context, webView: WebView?, callback: String?, pageUrl: String?) {
        val clipData = Utils.getClipData(context)
        Log.v("clipData", clipData)
        // Script is injected only for a name accepted by Utils.isCallbackName and only while the
        // view's current URL shares a host with pageUrl. All three failing cases fall into this
        // branch.
        if (callback.isNullOrEmpty() || !Utils.isCallbackName(callback) || !Utils.isSameHost(webView?.url, pageUrl)) {
            Log.d(logTag, "callback is null or empty");
        } else if (!clipData.isNullOrEmpty()) {
            // clipboard text is quoted so it stays a plain string literal in the script
            webView?.loadUrl("javascript:$callback(${JSONObject.quote(clipData)})")
        } else {
            Log.w(logTag, "clipData is null or empty")
        }
    }

    /**
     * Returns false without launching anything when productCode is missing. Because SCHEME_IAP
     * differs from SCHEME, the purchase URI goes to startActivity, not ActivityManager.
     */
    fun startPurchaseDeepLink(activity: Activity, uri: Uri, trackingId: String): Boolean {
        val productCode = uri.getQueryParameter("productCode")
        if (productCode.isNullOrEmpty()) {
            Log.d(logTag, "/$PATH_PURCHASE productCode is null or empty")
            return false
        }
        startDeepLink(activity, buildPurchaseUri(trackingId, productCode))
        return true
    }

    fun startRewardDeepLink(activity: Activity, uri: Uri, webView: WebView?) {
        // callback called on rewarded
        val context = activity.applicationContext
        // The rewarded broadcast is sent through the application context on every call, whether or
        // not a JavaScript callback follows.
        WebViewBroadcast.send(context, WebViewBroadcast.ACTION_CALL_ON_REWARDED)
        val callback = uri.getQueryParameter("callback")
        // The callback is run without arguments, and only for a name Utils.isCallbackName accepts.
        if (!callback.isNullOrEmpty() && Utils.isCallbackName(callback) && webView != null) {
            webView.loadUrl("javascript:$callback()")
        }
    }

    fun startShowDeepLink(activity: Activity, uri: Uri): Boolean {
        val url = uri.getQueryParameter("url")
        // The URL itself is left out of the log.
        Log.d(logTag, "/$PATH_SHOW url:loadUrl") // for debug log hide url
        if (url.isNullOrEmpty()) {
            Log.d(logTag, "/$PATH_SHOW url is null or empty")
            return false
        }
        startDeepLink(activity, url)
        return true
    }

    /**
     * flags and callback pass straight to DialogUtil. The returned true only means the dialog was
     * requested.
     */
    fun startRunDeepLink(activity: Activity, gameCode: String?, flags: Int = 0, callback: Runnable? = null): Boolean {
        Log.d(logTag, "/run gameCode:$gameCode")
        if (gameCode.isNullOrEmpty()) {
            Log.d(logTag, "/run gameCode is null or empty")
            return false
        }
        val gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl")
        DialogUtil.showRunOrInstallGame(activity, gameInfoUrl, gameCode, flags, callback)

        return true
    }

    /**
     * Builds "<SCHEME_IAP>://purchase?storeType=…&gameCode=…" with the fixed parameters first,
     * then every cached network extension entry, then worldId. callbackUri tells the receiver to
     * answer on the app event host's purchase path.
     */
    private fun buildPurchaseUri(trackingId: String?, productCode: String?): Uri {
        val builder = Uri.Builder()
        builder.scheme(SCHEME_IAP)
        builder.authority(PATH_PURCHASE)

        builder.appendQueryParameter("storeType", ConfigurationImpl.getInstance().market)
        builder.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().gameCode)
        builder.appendQueryParameter("productCode", productCode)
        builder.appendQueryParameter("playerId", SessionImpl.getInstance().playerID)
        builder.appendQueryParameter("trackingId", trackingId)
        builder.appendQueryParameter("pMode", "WV")
        builder.appendQueryParameter("callbackUri", "$HOST_APP_EVENT/$PATH_PURCHASE")

        // keySet may be null, in which case no extension parameters are added. Otherwise each key
        // is appended with its current cached value.
        val keySet = NetworkExtensionCache.getInstance().keySet()
        keySet?.let {
            for (key in it)
                builder.appendQueryParameter(key, NetworkExtensionCache.getInstance().get(key))
        }

        // worldId is appended only when the session has a non-empty world.
        SessionImpl.getInstance().getWorld()?.let {
            if (!it.isNullOrEmpty()) {
                builder.appendQueryParameter("worldId", it)
            }
        }

        val uri = builder.build()
        Log.i(logTag, uri.toString())
        return uri
    }
}
