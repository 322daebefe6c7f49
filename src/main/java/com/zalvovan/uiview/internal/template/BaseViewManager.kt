/*
 * Builds and manages the view tree of a web view screen, leaving the layout and the wiring of each
 * part to subclasses. A subclass supplies the root view through createContentView, exposes its
 * parts through the abstract properties (usually resolved with findView), and sets each part up in
 * the init hooks. getContentView inflates the root on first use and reruns the whole setup
 * whenever a different root instance is installed, clearing the lookup cache first. The sync and
 * toggle methods can be called afterwards to update navigation buttons, progress, refresh/stop and
 * the error screen.
 */
package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface

abstract class BaseViewManager(val controller: WebViewController, protected val config: WebViewConfig.Value) {
    val activity: Activity = controller.activity
    protected open val useNotShowToday = config.useNotShowToday

    /**
     * Hash of the root view that was last set up; 0 means none has been set up yet.
     */
    private var contentViewHashCode: Int = 0
    private var contentView: View? = null

    /**
     * Child views keyed by resource id, valid only for the current root view.
     */
    private val viewCache = HashMap<Int, View>()
    protected val localeContext: Context by lazy { WebViewUtil.getLocaleContext(controller.activity) }

    abstract val titleBar: ViewGroup?
    abstract val titleText: TextView?
    abstract val titleUnderline: View?
    abstract val errorLayout: ViewGroup?
    abstract val errorImage: ImageView?
    abstract val errorText: TextView?
    abstract val controllerBar: ViewGroup?
    abstract val controllerBarBack: View?
    abstract val controllerBarForward: View?
    abstract val controllerBarRefresh: View?
    abstract val controllerBarStop: View?
    abstract val controllerBarBrowser: View?
    abstract val controllerBarShare: View?
    abstract val floatingBackButton: Button?
    abstract val dimmedLayout: ViewGroup?
    abstract val mainFrame: ViewGroup?
    abstract val safeArea: ViewGroup?
    abstract val closeButton: Button?
    abstract val progressBar: ProgressBar?
    abstract val webView: WebView?
    abstract val notShowToday: ViewGroup?
    abstract val notShowTodayCheckBox: CheckBox?
    abstract val notShowTodayText: TextView?
    abstract val customViews: Map<String, View>?
    abstract val cutoutManager: BaseCutoutManager?

    protected fun <T : View?> findView(id: Int) : T? {
        // A cache miss goes through getContentView, which may inflate and set up the root first;
        // only non-null results are cached, so a missing id is searched again on every call.
        return viewCache[id] as? T ?: getContentView().findViewById<T?>(id)?.also {
            viewCache[id] = it
        }
    }

    protected abstract fun createContentView(): View

    // Views are re-initialized whenever the content view instance changes.
    fun getContentView(): View {
        if (contentView == null) {
            Log.d(TAG, "contentView first inflate")
            contentView = createContentView()
        }
        // On first use the stored hash is 0 and the new view's hash differs, so setup runs; later
        // calls with the same instance skip it.
        if (contentViewHashCode != (contentView?.hashCode() ?: 0)) {
            Log.d(TAG, "contentViewHashCode not matched")
            // Stored before initViews so that findView calls made from the init hooks re-enter
            // getContentView without running setup again.
            contentViewHashCode = contentView?.hashCode() ?: 0
            // Children of a replaced root must not be served from the cache.
            viewCache.clear()
            initViews()
            // Runs after the init hooks, on the frame they have already set up.
            cutoutManager?.init(mainFrame)
        }

        return contentView!!
    }

    private fun configureWebView() {
        // Page scripts reach the native side through a JavaScript object named native.
        webView?.let { it.addJavascriptInterface(NMJavascriptInterface(it, controller), "native") }
        config.extraUserAgent?.let {
            webView?.settings?.apply {
                // The extra value is appended to the existing user agent string, separated by a
                // space.
                userAgentString = "$userAgentString $it"
            }
        }
        Log.i(TAG, "UserAgent: ${webView?.settings?.userAgentString}")
    }

    private fun initViews() {
        configureWebView()
        // Runs after configureWebView, so the init hooks receive a WebView that already has the
        // bridge and user agent applied.
        initMain(mainFrame, safeArea, dimmedLayout)
        initClose(closeButton)
        initTitleBar(titleBar, titleText, titleUnderline)
        initProgressBar(progressBar)
        initWebView(webView)
        initErrorView(errorLayout, errorImage, errorText)
        initFloatingBack(floatingBackButton)
        initNotShowToday(notShowToday, notShowTodayCheckBox, notShowTodayText)
        initControllerBar(controllerBar, controllerBarBack, controllerBarForward, controllerBarRefresh, controllerBarStop, controllerBarBrowser, controllerBarShare)
        initCustomViews(customViews)
    }

    open fun onConfigurationChanged(newConfig: Configuration?) {
        // A null configuration is reported as ORIENTATION_UNDEFINED.
        onOrientationChanged(newConfig?.orientation ?: Configuration.ORIENTATION_UNDEFINED)
    }

    fun syncControllerBarBackForward() {
        // Each button is enabled only when the config allows it and the history permits it; a null
        // webView leaves both disabled.
        controllerBarBack?.isEnabled = config.controllerBarConfig.useBack && webView?.canGoBack() == true
        controllerBarForward?.isEnabled = config.controllerBarConfig.useForward && webView?.canGoForward() == true
    }

    fun syncFloatingBack() {
        // The floating back button is only an alternative to the controller bar, so it is hidden
        // whenever the bar is used.
        if (!config.useControllerBar && config.useFloatingBackButton && webView?.canGoBack() == true) {
            floatingBackButton?.visibility = View.VISIBLE
        } else {
            floatingBackButton?.visibility = View.GONE
        }
    }

    fun toggleRefreshStop(isPageFinished: Boolean) {
        if (!config.controllerBarConfig.useRefresh) {
            // With refresh turned off, stop stays visible but disabled and refresh is hidden,
            // whatever the page state.
            controllerBarStop?.visibility = View.VISIBLE
            controllerBarStop?.isEnabled = false
            controllerBarRefresh?.visibility = View.GONE
            controllerBarRefresh?.isEnabled = false
        } else {
            controllerBarStop?.isEnabled = true
            controllerBarRefresh?.isEnabled = true
            // A finished page offers refresh; a page still loading offers stop.
            if (isPageFinished) {
                controllerBarRefresh?.visibility = View.VISIBLE
                controllerBarStop?.visibility = View.GONE
            } else {
                controllerBarStop?.visibility = View.VISIBLE
                controllerBarRefresh?.visibility = View.GONE
            }
        }
    }

    fun setProgressBarVisible(shown: Boolean) {
        // Visible only when the caller asks for it and the config allows a progress bar.
        if (shown && config.useProgressBar) {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    fun setErrorViewVisible(shown: Boolean) {
        if (shown) {
            webView?.visibility = View.GONE
            // INVISIBLE keeps the title's space in the bar, unlike GONE.
            titleText?.visibility = View.INVISIBLE
            errorLayout?.visibility = View.VISIBLE
            webView?.stopLoading()
        } else {
            webView?.visibility = View.VISIBLE
            titleText?.visibility = View.VISIBLE
            errorLayout?.visibility = View.GONE
        }
    }

    fun setContentView(layoutId: Int) {
        setContentView(inflateView(layoutId))
    }

    protected fun inflateView(layoutId: Int) : View {
        // Inflated without a parent, so the root's layout params from the XML are not applied.
        return LayoutInflater.from(activity).inflate(layoutId, null)
    }

    /**
     * By default a fresh root is created; the following getContentView sees a new hash and reruns
     * the full setup.
     */
    fun setContentView(view: View = createContentView()) {
        contentView = view
        controller.setContentView()
        getContentView()
    }

    abstract fun initMain(mainFrame: ViewGroup?, safeArea: ViewGroup?, dimmedLayout: ViewGroup?)

    abstract fun initClose(closeButton: Button?)

    abstract fun initWebView(webView: WebView?)

    abstract fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, titleUnderline: View?)

    abstract fun initControllerBar(controllerBar: ViewGroup?, back: View?, forward: View?, refresh: View?, stop: View?, browser: View?, share: View?)

    abstract fun initFloatingBack(floatingBackButton: Button?)

    abstract fun initProgressBar(progressBar: ProgressBar?)

    abstract fun initErrorView(errorLayout: ViewGroup?, errorImage: ImageView?, errorText: TextView?)

    abstract fun initNotShowToday(notShowToday: ViewGroup?, checkBox: CheckBox?, text: TextView?)

    abstract fun initCustomViews(map: Map<String, View>?)

    abstract fun onOrientationChanged(orientation: Int)

    abstract fun onKeyboardVisibilityChanged(isVisible : Boolean)

    companion object {
        private val TAG = BaseViewManager::class.java.name
    }
}
