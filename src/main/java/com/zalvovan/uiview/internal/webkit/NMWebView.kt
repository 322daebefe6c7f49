/*
 * Extends the platform WebView so that every constructor applies one fixed set of cookie,
 * JavaScript, storage, zoom and rendering settings, and adds teardown, pause/resume and scroll
 * hooks. Callers attach clients through the normal setters. The view keeps its own reference only
 * when the client is an NMWebViewClient or NMWebChromeClient, and isError, isFullScreen, setTitle,
 * onHideCustomView and activity results are forwarded to those clients. Before Android P, a static
 * BrowserFrame field is looked up once per class load so that onDestroy() can null it after
 * destroy().
 */
package com.zalvovan.uiview.internal.webkit

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.WebViewBroadcast

import java.lang.reflect.Field

class NMWebView: WebView {

    companion object {
        private val TAG = NMWebView::class.java.name

        /**
         * Stays null on P and above, or when the lookup throws; in both cases onDestroy() skips
         * the clearing step.
         */
        private var browserFrameConfigCallback: Field? = null
        init {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                try {
                    // Kept so that onDestroy() can clear the static callback held by BrowserFrame.
                    val field = Class.forName("android.webkit.BrowserFrame")
                        .getDeclaredField("sConfigCallback")
                    field.isAccessible = true
                    browserFrameConfigCallback = field
                } catch (e: Exception) {
                    // The field is not available on this platform.
                }
            }
        }
    }

    private var scrollChangeListener: OnScrollChangeListener? = null

    /**
     * Filled only by setWebViewClient/setWebChromeClient when the client has the NM type. While
     * they are null, isError reads false and the chrome-client features log a warning and do
     * nothing.
     */
    private var viewClient: NMWebViewClient? = null
    private var chromeClient: NMWebChromeClient? = null

    val verticalScrollOffset: Int
        get() = computeVerticalScrollOffset()

    val isError: Boolean
        get() = viewClient?.isError ?: false

    val isFullScreen: Boolean
        get() = chromeClient?.isFullScreen() ?: run {
            Log.w(TAG, "'NMBWebChromeClient' is required to run 'isFullScreen()'")
            false
        }

    /**
     * True when the content is taller than the view; for example, a height of 800 with a scroll
     * range of 1200 gives true, and a range of 800 gives false.
     */
    val isScrollable: Boolean
        get() = height < computeVerticalScrollRange()

    /**
     * Every constructor calls initSettings() after super, so the settings apply no matter how the
     * view is inflated or built.
     */
    constructor(context: Context) : super(context) {
        initSettings()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initSettings()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initSettings()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initSettings()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, privateBrowsing: Boolean) : super(context, attrs, defStyleAttr, privateBrowsing) {
        initSettings()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initSettings() {
        // Cookies are turned on for the shared CookieManager; from Lollipop, third-party cookies
        // are also allowed, but only for this view.
        CookieManager.getInstance().also {
            it.setAcceptCookie(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                it.setAcceptThirdPartyCookies(this, true)
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop, the sync manager must be created here so that getInstance() in
            // onPause()/onResume() has an instance to stop and start.
            CookieSyncManager.createInstance(context)
        }

        settings.also {
            // Set a flag to enable JavaScript resource in web view
            it.javaScriptEnabled = true
            it.javaScriptCanOpenWindowsAutomatically = true
            // Multiple-window support is requested only below Lollipop, even though JavaScript may
            // open windows on every version.
            it.setSupportMultipleWindows(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            // A token is appended to the platform user agent, not replacing it, so the default
            // device and browser parts remain.
            it.userAgentString = "${it.userAgentString} WebView/4.7.1.3.3"
            // Sets the text zoom of the page in percent. The default is 100.
            it.textZoom = 100

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                it.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }

            // Set a flag to enable Geolocation API in web view
            it.setGeolocationEnabled(true)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // The geolocation database path is set only below N, and it is skipped silently
                // when the files directory cannot be resolved.
                context?.filesDir?.path?.also { filesDirPath -> it.setGeolocationDatabasePath(filesDirPath) }
            }

            it.useWideViewPort = true
            it.loadWithOverviewMode = true

            it.allowFileAccess = true
            it.allowContentAccess = true
            it.setAppCacheEnabled(true)
            it.setCacheMode(WebSettings.LOAD_DEFAULT)
            it.databaseEnabled = true
            it.domStorageEnabled = true

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                it.saveFormData = false
            }

            it.displayZoomControls = false
        }

        // Render in software until the page decides the layer type
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // Software rendering stays in place until NMWebViewClient.onPageFinished picks a layer
            // type from the contents' hardware-acceleration flag.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        isScrollbarFadingEnabled = true

        if (Configuration.getUseLog()) {
            // setWebContentsDebuggingEnabled is static, so this applies to every WebView in the
            // process, not only this one.
            setWebContentsDebuggingEnabled(true)
        }
    }

    // Activity 결과를 NMWebChromeClient로 전달함.
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        chromeClient?.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Teardown runs in this order: detach from the parent, drop child views, clear the memory
     * cache (false keeps disk files), destroy the WebView, then clear the BrowserFrame static. The
     * view must not be used after this call.
     */
    fun onDestroy() {
        Log.d(TAG, "onDestroy")
        (parent as? ViewGroup)?.removeView(this)
        removeAllViews()
        clearCache(false)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            destroyDrawingCache()
        }
        destroy()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                // A static field takes null as its receiver; any reflection failure is rethrown as
                // an unchecked RuntimeException.
                browserFrameConfigCallback?.set(null, null)
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }
    }

    fun onHideCustomView() {
        chromeClient?.onHideCustomView() ?: Log.w(TAG, "'NMBWebChromeClient' is required to run 'onHideCustomView()'")
    }

    override fun onPause() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Sync stops before the WebView pauses, and onResume() restarts it only after super,
            // so sync never runs while the view is paused.
            CookieSyncManager.getInstance()?.also { it.stopSync() }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance()?.also { it.startSync() }
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // The listener is called after super, so the view's scroll position is already updated
        // when it runs.
        scrollChangeListener?.onScrollChange(this, l, t, oldl, oldt)
    }

    fun setOnScrollChangeListenerCompat(listener: OnScrollChangeListener?) {
        scrollChangeListener = listener
    }

    fun setTitle(title: String?) {
        chromeClient?.onReceivedTitle(this, title) ?: Log.w(TAG, "'NMBWebChromeClient' is required to run 'setTitle()'")
    }

    override fun setWebChromeClient(client: WebChromeClient?) {
        super.setWebChromeClient(client)
        // The platform always receives the client, but a plain WebChromeClient is not kept here.
        if (client is NMWebChromeClient) {
            chromeClient = client
        }
    }

    override fun setWebViewClient(client: WebViewClient) {
        super.setWebViewClient(client)
        if (client is NMWebViewClient) {
            viewClient = client
        }
    }

    // Bundle로 전달된 requestCode, resultCode, data, extras로 intent를 다시 만들어 onActivityResult로 넘김.
    fun onActivityResult(extras: Bundle) {
        // Missing keys fall back to defaults: the codes become 0, missing extras become an empty
        // Bundle, and missing data becomes Uri.parse("") rather than a null Uri.
        val requestCode = extras.getInt(WebViewBroadcast.EXTRA_REQUEST_CODE)
        val resultCode = extras.getInt(WebViewBroadcast.EXTRA_RESULT_CODE)
        val data = extras.getString(WebViewBroadcast.EXTRA_DATA)
        val bundle = extras.getBundle(WebViewBroadcast.EXTRA_EXTRAS) ?: Bundle()
        val intent = Intent()
        intent.putExtras(bundle)
        intent.data = Uri.parse(data ?: "")
        onActivityResult(requestCode, resultCode, intent)
    }

    interface OnScrollChangeListener {
        /**
         * The `webview` calls this method when its scroll position change.
         *
         * @param view 현재 화면에 표시된 화면
         * @param scrollX 현재 x 좌표
         * @param scrollY 현재 y 좌표
         * @param oldScrollX 이전 x 좌표
         * @param oldScrollY 이전 y 좌표
         */
         fun onScrollChange(
            view: NMWebView,
            scrollX: Int,
            scrollY: Int,
            oldScrollX: Int,
            oldScrollY: Int
        )
    }

}
