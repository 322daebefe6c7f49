/*
 * Routes a WebView's navigation URLs into app actions, tracks whether the current page failed to
 * load, and forwards page lifecycle events to the controller. Both shouldOverrideUrlLoading
 * overloads go through handleUrl. It classifies the url with URLType.get, dispatches to
 * WebViewDeepLinkUtil, and consumes every type except DEFAULT. Error callbacks set isError through
 * handleError. onPageStarted clears it and onPageFinished passes it to the controller, so the flag
 * covers one load from start to finish. Subclasses customise behaviour by overriding handleUrl,
 * handleError or pageUrl.
 */
package com.zalvovan.uiview.internal.webkit

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zalvovan.Log
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.util.CookieHelper
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil

import java.util.Locale

/**
 * WebView 오류, status code등으로 로딩과 관련해 발생하는 callback 모음
 */
open class NMWebViewClient(val controller: BaseWebViewController) : WebViewClient() {

    companion object {
        /**
         * Tag is the platform WebViewClient class name, so every subclass logs under the same tag.
         */
        private val TAG = WebViewClient::class.java.name

        /**
         * Host shared by the legacy OLD_SHOW and OLD_WEB_SHOP url patterns.
         */
        internal const val HOST_CLICK = "click"

        internal const val SCHEME_COMMON_WEBSHOP = "commonwebshop"

        internal const val RUN_URL = "run://"
    }

    /**
     * Written only by handleError and onPageStarted and read in onPageFinished. Subclasses can
     * read it but must call super.handleError to set it.
     */
    var isError = false
        private set

    /** The page the view was opened with; only pages on its host get the clipboard. */
    protected open val pageUrl: String?
        get() = controller.contents.url

    /**
     * Overload used on newer API levels; both overloads are final, so subclasses change routing
     * only through handleUrl. If handleUrl declines, the base class decides, and by default the
     * WebView loads the url itself.
     */
    final override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString()
        Log.v(TAG, "shouldOverrideUrlLoading : $url")
        return handleUrl(view, url) || super.shouldOverrideUrlLoading(view, request)
    }

    /**
     * Deprecated string overload kept for older API levels, with the same delegation as the
     * request overload.
     */
    final override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Log.v(TAG, "shouldOverrideUrlLoading : $url")
        return handleUrl(view, url) || super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * Override if needed.
     * @param view If null is passed, the url is not handled.
     * @param targetUrl If null or empty is passed, the url is not handled.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    protected open fun handleUrl(view: WebView?, targetUrl: String?): Boolean {
        // Returning false everywhere below hands the url back to the WebView to load normally.
        if (view == null) {
            Log.w(TAG, "view is null")
            return false
        }
        // Every deep-link helper needs an Activity, so a WebView built on a non-Activity context
        // does no routing at all.
        val activity = view.context as? Activity ?: run {
            Log.w(TAG, "context is not Activity")
            return false
        }

        if (targetUrl.isNullOrEmpty()) {
            Log.w(TAG, "url is null or empty.")
            return false
        }

        /**
         * uri : (scheme) // (host) / (path) ? param0=value0,
         * Ex) "https://store.google.com/signin"
         * → scheme : https, host : store.google.com, path :/signin
         */
        val uri = Uri.parse(targetUrl) ?: run {
            Log.w(TAG, "Uri.parse(url) is null.")
            return false
        }

        Log.d(TAG, "scheme: ${uri.scheme}, host: ${uri.host}, path: ${uri.path}")

        // Schemeless urls are left to the WebView. This check also means URLType.get cannot return
        // null below, because it parses the same string.
        if (uri.scheme.isNullOrEmpty()) {
            Log.d(TAG, "scheme is null of empty.")
            return false
        }

        val type = URLType[targetUrl, controller.contentsName]
        when (type) {
            URLType.SHOW -> { WebViewDeepLinkUtil.startShowDeepLink(activity, uri) }
            // The gamecode query parameter may be absent, in which case null is passed on.
            URLType.RUN -> { WebViewDeepLinkUtil.startRunDeepLink(activity, uri.getQueryParameter("gamecode")) }
            URLType.PURCHASE -> { WebViewDeepLinkUtil.startPurchaseDeepLink(activity, uri, controller.trackingId) }
            URLType.COPY -> { WebViewDeepLinkUtil.startCopyDeepLink(activity, uri) }
            // The callback name comes from the url's query, unlike OLD_PASTE, which uses a fixed
            // name.
            URLType.PASTE -> { WebViewDeepLinkUtil.startPasteDeepLink(activity, view, uri.getQueryParameter("callback"), pageUrl) }
            URLType.APP_EVENT -> { WebViewDeepLinkUtil.startAppEventDeepLink(activity, uri, controller.trackingId) }
            URLType.REWARD -> { WebViewDeepLinkUtil.startRewardDeepLink(activity, uri, view) }
            URLType.OTHER_KIT -> { WebViewDeepLinkUtil.startOtherKitDeepLink(activity, uri, controller.contentsName, controller.callbackKitName, controller.trackingId) }
            URLType.INTENT -> { WebViewDeepLinkUtil.startIntentDeepLink(activity, uri, view) }
            URLType.MARKET -> { WebViewDeepLinkUtil.startDeepLink(activity, uri) }
            URLType.OLD_SHOW -> {
                Log.d(TAG, "click event")
                // Only the url query parameter is forwarded, e.g.
                // "(contentsName)://click/deeplink?url=X" opens X.
                WebViewDeepLinkUtil.startDeepLink(activity, uri.getQueryParameter("url"))
            }
            URLType.OLD_RUN -> {
                Log.d(TAG, "RUN WINDOW")
                WebViewDeepLinkUtil.startRunDeepLink(activity, targetUrl.substring(RUN_URL.length))
            }
            URLType.OLD_REWARD -> {
                Log.d(TAG, "showViewListener.onRewarded")
                // receiveRewardOk
                WebViewBroadcast.send(activity.applicationContext, WebViewBroadcast.ACTION_CALL_ON_REWARDED)

                val findIndex = targetUrl.indexOf("action=")
                if (findIndex > -1) {
                    val actionUrl = targetUrl.substring(findIndex + "action=".length)
                    Log.d("shouldOverrideUrlLoading - substring", actionUrl)
                    view.loadUrl(actionUrl)
                }
            }
            URLType.OLD_PASTE -> { WebViewDeepLinkUtil.startPasteDeepLink(activity, view,"inputApply", pageUrl) }
            URLType.OLD_WEB_SHOP -> { WebViewDeepLinkUtil.startPurchaseDeepLink(activity, uri, controller.trackingId) }
            // Only logs, but the url is still consumed, so nothing is loaded.
            URLType.UNKNOWN_DEEPLINK -> {
                if (uri.path.isNullOrEmpty()) {
                    Log.w(TAG, "path is null or empty")
                }
            }
            else -> { }
        }
        // Every url except a plain link is consumed here
        return type != URLType.DEFAULT
    }

    /**
     * Legacy callback; every error reported here reaches handleError, with no main-frame
     * filtering.
     */
    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    final override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        handleError(view, errorCode, description, failingUrl)
        super.onReceivedError(view, errorCode, description, failingUrl)
    }


    /**
     * Override if needed.
     */
    protected open fun handleError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        // Overrides must call super, because isError has a private setter and onPageFinished
        // reports it to the controller.
        Log.w(TAG, "onReceivedError : $failingUrl : [$errorCode] $description")
        isError = true
    }

    final override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // A missing error object is reported as code 0 with a null description.
        val errorCode = error?.errorCode ?: 0
        val description = error?.description?.toString()
        val failingUrl = request?.url?.toString()
        // The != false test treats a null request as main frame. Failures of subresources such as
        // images or scripts are not passed to handleError, so they do not mark the page as failed.
        if (request?.isForMainFrame != false)
            handleError(view, errorCode, description, failingUrl)
        super.onReceivedError(view, request, error)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.v(TAG, "onPageStarted : $url")
        // Reset before the controller is notified, so each load starts clean and only errors from
        // this load reach onPageFinished.
        isError = false
        controller.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // 쿠키는 무조건 동기화
        Log.v(TAG, "onPageFinished : $url")
        // Cookies are synced before the controller hears the page finished.
        CookieHelper.sync()

        // isError carries any main-frame error seen since the matching onPageStarted.
        controller.onPageFinished(view, url, isError)
        (view as? NMWebView)?.setTitle(view?.title)
        super.onPageFinished(view, url)

        // Apply the layer type configured for the contents
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // The layer type is reapplied after every page load from the contents'
            // hardware-acceleration setting.
            val accMode = if (controller.contents.isHardwareAcceleration) View.LAYER_TYPE_HARDWARE  else View.LAYER_TYPE_SOFTWARE
            view?.setLayerType(accMode, null)
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    protected fun isMatchedUrl(originUrl: String, targetScheme: String, host: String? = null, path: String? = null): Boolean {
        val uri = Uri.parse(originUrl)
        if (!WebViewDeepLinkUtil.matches(uri.scheme, targetScheme))
            return false
        if (host != null && !WebViewDeepLinkUtil.matches(uri.host, host))
            return false
        if (path != null && !WebViewDeepLinkUtil.matches(uri.path, path))
            return false
        return true
    }

    /**
     * Deep Link의 분기 모음,
     * WebView의 링크의 타입이 명시되었거나 검증된 url
     */
    enum class URLType {
        DEFAULT,            // default. The link which isn't categorized with other commands.
        SHOW,               // (SCHEME)://nmwebview/show
        RUN,                // (SCHEME)://nmwebview/run
        PURCHASE,           // (SCHEME)://nmwebview/purchase
        REWARD,             // (SCHEME)://nmwebview/reward
        COPY,               // (SCHEME)://nmwebview/copy
        PASTE,              // (SCHEME)://nmwebview/paste
        APP_EVENT,          // (SCHEME)://app.event.manager
        OTHER_KIT,          // (SCHEME)://(other host)
        INTENT,             // intent://
        MARKET,             // market://
        OLD_SHOW,           // Support compatibility with old contents. ex> "(contentsName)://click/deeplink?url="
        OLD_RUN,            // Support compatibility with old contents. ex> "run://"
        OLD_REWARD,         // Support compatibility with old contents. ex> "receiverewardok"
        OLD_PASTE,          // Support compatibility with old contents. ex> "couponinput"
        @Suppress("SpellCheckingInspection")
        OLD_WEB_SHOP,       // Support compatibility with old contents. ex> "commonwebshop://click"
        UNKNOWN_DEEPLINK,   // (SCHEME)://nmwebview with a missing or unknown path

        ;

        companion object {

            /**
             * Returns null only for a null url or a url without a scheme. The app scheme is split
             * by host (nmwebview by path, app.event.manager, else OTHER_KIT). After that, intent
             * and market are checked, then the legacy patterns in order, and the first match wins.
             */
            @JvmStatic
            operator fun get(url: String?, contentsName: String): URLType? {
                val uri = url?.let { Uri.parse(it) } ?: return null
                if (uri.scheme == null)
                    return null

                // scheme
                if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)) {
                    // host
                    return if (WebViewDeepLinkUtil.matches(uri.host, "nmwebview")) {
                        // An nmwebview url with no path is still claimed as a deep link rather
                        // than falling through to DEFAULT.
                        if (uri.path.isNullOrEmpty())
                            return UNKNOWN_DEEPLINK

                        when {
                            // path
                            WebViewDeepLinkUtil.matches(uri.path, "show") -> SHOW
                            WebViewDeepLinkUtil.matches(uri.path, "run") -> RUN
                            WebViewDeepLinkUtil.matches(uri.path, "purchase") -> PURCHASE
                            WebViewDeepLinkUtil.matches(uri.path, "reward") -> REWARD
                            WebViewDeepLinkUtil.matches(uri.path, "copy") -> COPY
                            WebViewDeepLinkUtil.matches(uri.path, "paste") -> PASTE
                            else -> UNKNOWN_DEEPLINK
                        }
                    } else {
                        // host
                        if (WebViewDeepLinkUtil.matches(uri.host, "app.event.manager")) APP_EVENT else OTHER_KIT
                    }  // host
                }  // scheme

                return when {
                    // "intent://"
                    WebViewDeepLinkUtil.matches(uri.scheme, "intent") -> INTENT
                    WebViewDeepLinkUtil.matches(uri.scheme, "market") -> MARKET

                    url.startsWith(contentsName) && uri.host == HOST_CLICK && uri.path == "/deeplink" -> OLD_SHOW // ex> "(contentsName)://click/deeplink?url="
                    url.startsWith(SCHEME_COMMON_WEBSHOP) && uri.host == HOST_CLICK -> OLD_WEB_SHOP // ex> "commonwebshop://click"
                    url.contains(RUN_URL) -> OLD_RUN // ex> "run://"
                    // Case-insensitive substring match, so "...ReceiveRewardOK..." also counts as
                    // OLD_REWARD.
                    url.lowercase(Locale.ENGLISH).contains("receiverewardok".lowercase(Locale.ENGLISH)) -> OLD_REWARD // ex> "receiverewardok"
                    url.lowercase(Locale.ENGLISH).contains("couponinput".lowercase(Locale.ENGLISH)) -> OLD_PASTE // ex> "couponinput"

                    else -> DEFAULT
                }
            }
        }  // companion object
    }  // enum class
}
