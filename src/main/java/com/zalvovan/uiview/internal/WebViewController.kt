/*
 * Runs one web-content dialog. It builds the dialog's view through a lazily created view manager,
 * loads the content URL, and turns WebView callbacks and broadcast actions into view updates and
 * listener events. Contents supplies the view manager, clients and hooks for opening, closing and
 * broadcasts, and the controller passes itself to each of them. The adjust-resize layout listener
 * set in initSoftInputMode is kept until onDismiss releases it. Closing reports a result through
 * contents and the listener, then dismisses the dialog.
 */
package com.zalvovan.uiview.internal

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebChromeClient
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * The suppression covers the broadcast receiver's local configuration value, which shadows the
 * config property, and the dialog parameter of initSoftInputMode.
 */
@Suppress("NAME_SHADOWING")
open class WebViewController(override val activity: Activity, val dialog: Dialog, override val contents: Contents,
                        val listener: OnWebViewEventListener, val config: WebViewConfig.Value): BaseWebViewController {

    override val contentsName = contents.global.contentsName
    /**
     * When the contents give a null or empty callback kit name, the contents name is used instead.
     */
    override val callbackKitName = contents.callbackKitName.let { if (it.isNullOrEmpty()) contents.global.contentsName else it }
    val url = contents.url
    val softInputMode = contents.softInputMode
    /**
     * Built on first access with this controller and config, so the first read of contentView,
     * webView or any other manager member creates it.
     */
    val viewManager: BaseViewManager by lazy { contents.getViewManagerInternal(this, config) }

    val contentView: View
        get() = viewManager.getContentView()

    override val trackingId: String
        get() = contents.trackingId

    override val userData: HashMap<String, String>
        get() = config.userData

    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    companion object {
        private val TAG = WebViewController::class.java.name
    }

    /**
     * Each read calls contents again. Nothing is cached in this class, and the same holds for
     * webChromeClient.
     */
    val webViewClient: NMWebViewClient
        get() = contents.getWebViewClientInternal(this)

    val webChromeClient: NMWebChromeClient
        get() = contents.getWebChromeClientInternal(this)

    /**
     * The callback is not used. The view goes into mainFrame, and nothing is added when mainFrame
     * is null.
     */
    override fun addFullScreenView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        viewManager.mainFrame?.addView(view)
    }

    override fun doNotShowToday() {
        // The flag is saved under the contents' own key before the dialog closes with no result.
        WebViewPreference.with(activity, contents.global.preferenceConfig).saveNotShowToday(contents.doNotShowTodayKey)
        close()
    }

    override fun close(result: WebViewResult?) {
        // Contents may turn the result into null, in which case the listener hears nothing. The
        // dialog is dismissed either way.
        contents.onClosedInternal(activity, this, result)?.let {
            listener.onEvent(WebViewState.CLOSED, it)
        }
        dialog.dismiss()
    }

    open fun setContentView() {
        dialog.setContentView(viewManager.getContentView())
    }

    open fun loadUrlOnCreate() {
        // Without post data the URL is loaded as a plain request. With post data it is posted
        // instead.
        if (contents.postData == null) {
            viewManager.webView?.loadUrl(url)
        } else {
            viewManager.webView?.postUrl(url, contents.postData ?: byteArrayOf())
        }
    }

    fun initSystemBarsVisibility(activitySystemBarsVisibility: Pair<Boolean, Boolean>) {
        // In immersive mode both the dialog window and the owner activity window get Pair(false,
        // false). In any other mode the dialog copies the activity's pair unchanged.
        if (config.useImmersiveSticky == WebViewConfig.ImmersiveMode.USE) {
            ViewUtil.setSystemBarsVisibility(dialog.window, Pair(false, false))
            ViewUtil.setSystemBarsVisibility(dialog.ownerActivity?.window, Pair(false, false))
        } else {
            ViewUtil.setSystemBarsVisibility(dialog.window, activitySystemBarsVisibility)
        }
    }

    fun initSoftInputMode(dialog: Dialog) {
        // Adjust-resize is handled by ViewUtil instead of the window flag. The listener it returns
        // is kept so that onDismiss can release it. Any other mode is passed straight to the
        // window.
        if (softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
            globalLayoutListener = ViewUtil.applyAdjustResize(dialog)
        } else {
            dialog.window?.setSoftInputMode(softInputMode)
        }
    }

    /**
     * Each call builds a new receiver with its own main-looper handler. The handler lets delayed
     * resume work run on the UI thread.
     */
    fun getBroadcastReceiver(): WebViewBroadcast.WebViewBroadcastReceiver = object : WebViewBroadcast.WebViewBroadcastReceiver {
        private val handler = Handler(Looper.getMainLooper())
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or missing extras only logs a warning and ends the call.
            val extras = intent?.extras ?: return Log.w(TAG, "extras is null")
            Log.d(TAG, extras.toString())
            // A missing action becomes an empty string. If contents do not claim it, the else
            // branch logs it as unknown.
            val action = extras.getString(WebViewBroadcast.EXTRA_ACTION) ?: ""
            // Contents see every action first, and returning true stops the default handling
            // below.
            if (contents.onReceivedBroadcastInternal(activity, action, extras, this@WebViewController))
                return
            when (action) {
                WebViewBroadcast.ACTION_CALL_ON_CLOSED -> listener.onEvent(WebViewState.CLOSED, WebViewResult.RESULT_OK)
                WebViewBroadcast.ACTION_CALL_ON_REWARDED -> listener.onEvent(WebViewState.REWARDED, WebViewResult.RESULT_OK)
                WebViewBroadcast.ACTION_CLOSE -> {
                    // a close request aimed at another tracking id is ignored
                    val closeId = extras.get(WebViewBroadcast.EXTRA_CLOSE_ID)
                    if (closeId != null && closeId != contents.trackingId)
                        return
                    // Int.MIN_VALUE marks a missing result code, and then close gets null. For
                    // example, code 1 with no message closes with a result carrying that code and
                    // an empty message.
                    val resultCode = extras.getInt(WebViewBroadcast.EXTRA_RESULT_CODE, Int.MIN_VALUE)
                    val message = extras.getString(WebViewBroadcast.EXTRA_MESSAGE)
                    val data = extras.getString(WebViewBroadcast.EXTRA_DATA)
                    var result: WebViewResult? = null
                    if (resultCode != Int.MIN_VALUE)
                        result = WebViewResult(resultCode, message ?: "", data)
                    close(result)
                }
                WebViewBroadcast.ACTION_ON_RESUME -> {
                    // Any pending resume is dropped first. After several quick resumes, only the
                    // last one shows the dialog, 300 ms after it arrives.
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed({
                        dialog.show()
                        viewManager.webView?.onResume()
                    }, 300)
                }
                WebViewBroadcast.ACTION_ON_PAUSE ->
                    viewManager.webView?.onPause()
                WebViewBroadcast.ACTION_ON_STOP -> {
                    // Hiding keeps the dialog alive, so a later resume can show it again.
                    dialog.hide()
                }
                WebViewBroadcast.ACTION_ON_DESTROY ->
                    close()
                WebViewBroadcast.ACTION_ON_CONFIGURATION_CHANGED -> {
                    val config = Configuration()
                    // Only the orientation is carried over, and Bundle.getInt gives 0 when the
                    // extra is absent.
                    config.orientation = extras.getInt(WebViewBroadcast.EXTRA_ORIENTATION)
                    this@WebViewController.onConfigurationChanged(config)
                }
                WebViewBroadcast.ACTION_ON_INITIALIZED_SESSION,
                WebViewBroadcast.ACTION_ON_SIGNED_SESSION -> {
                }
                WebViewBroadcast.ACTION_ON_UPDATED_SESSION -> {
                    val actionCode = extras.getInt(WebViewBroadcast.EXTRA_ACTION_CODE)
                }
                WebViewBroadcast.ACTION_ON_ACTIVITY_RESULT -> {
                    // Activity results are forwarded only when the web view is an NMWebView.
                    val webView = viewManager.webView as? NMWebView
                    webView?.onActivityResult(extras)
                }
                WebViewBroadcast.ACTION_ON_REQUEST_PERMISSIONS_RESULT -> {
                    val requestCode = extras.getInt(WebViewBroadcast.EXTRA_REQUEST_CODE)
                    val permissions = extras.getStringArray(WebViewBroadcast.EXTRA_PERMISSIONS)
                    val grantResults = extras.getIntArray(WebViewBroadcast.EXTRA_GRANT_RESULTS)
                }
                else ->
                    Log.w(TAG, "unknown action")
            }
        }
    }


    fun onKeyboardVisibilityChanged(visible: Boolean) {
        viewManager.onKeyboardVisibilityChanged(visible)
    }

    fun onConfigurationChanged(newConfig: Configuration?) {
        viewManager.onConfigurationChanged(newConfig)
    }

    open fun onOpened() {
        // The listener hears OPENED before the contents hook runs.
        listener.onEvent(WebViewState.OPENED, WebViewResult.RESULT_OK)
        contents.onOpenedInternal(activity, this)
    }

    open fun onDismiss() {
        // The stored listener is null unless adjust-resize was applied in initSoftInputMode.
        ViewUtil.releaseForcedAdjustSize(dialog, globalLayoutListener)
        (viewManager.webView as? NMWebView)?.onDestroy()
    }

    open fun onBackPressed() {
        // Back first leaves a full-screen custom view. Then it goes back in history, and only with
        // no history does it close through the overridable onBackPressedClose.
        if (viewManager.webView is NMWebView && (viewManager.webView as? NMWebView)?.isFullScreen ?: false) {
            (viewManager.webView as? NMWebView)?.onHideCustomView()
            return
        }
        if (viewManager.webView?.canGoBack() == true) {
            viewManager.webView?.goBack()
        } else {
            onBackPressedClose()
        }
    }

    open fun onBackPressedClose() {
        close()
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Page start shows the progress bar and resyncs the back and forward controls.
        // toggleRefreshStop gets false here and true when the page finishes.
        viewManager.apply {
            setProgressBarVisible(true)
            syncFloatingBack()
            syncControllerBarBackForward()
            toggleRefreshStop(false)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?, hasError: Boolean) {
        viewManager.apply {
            setProgressBarVisible(false)
            syncFloatingBack()
            syncControllerBarBackForward()
            toggleRefreshStop(true)
            // The error view follows the hasError flag on every finished page, so a successful
            // reload hides it again.
            setErrorViewVisible(hasError)
        }
        // Cutout information is sent to the page only when the dialog does not use dimming.
        if (!config.useDim) {
            viewManager.cutoutManager?.sendCutoutInfoToWeb(viewManager.webView)
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        viewManager.progressBar?.setProgress(newProgress)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        if (!title.isNullOrEmpty() && !title.contains("://") && title.length <= 50) {
            viewManager.titleText?.text = title
        } else {
            viewManager.titleText?.text = ""
        }
    }
}
