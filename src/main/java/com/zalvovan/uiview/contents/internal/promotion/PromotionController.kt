/*
 * Drives a promotion dialog that shows a queue of promotion pages one web view at a time, passing
 * web view callbacks to the base WebViewController only for the web view that the view manager
 * currently shows. Closing or dismissing a page logs it, then either advances to the next web view
 * or closes the dialog. When the contents are shown invisibly, the dialog appears when the first
 * page finishes loading or after 2 seconds, whichever comes first. Purchase results are passed
 * back into the page by calling the JavaScript function named in purchaseCallback.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Promotion
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewPreference
import org.json.JSONObject

internal class PromotionController(activity: Activity, dialog: Dialog, private val promotionContents: Promotion,
                                   listener: OnWebViewEventListener, config: WebViewConfig.Value) : WebViewController(activity, dialog, promotionContents, listener, config) {

    /**
     * Position in promotionList of the promotion being shown; this class only reads it, and
     * currentPromotion, the logs and the delayed show all depend on it.
     */
    var promotionIndex = 0
    /**
     * Non-null only while a delayed show is pending; showDialogWhenPageFinished uses it as the
     * sign that the dialog is still hidden.
     */
    private var delayedShowHandler: Handler? = null

    internal var purchaseCallback: String? = null

    val promotionList: List<PromotionData>?
        get() = promotionContents.promotionList

    val currentPromotion: PromotionData?
        get() = if (promotionIndex < (promotionList?.size ?: 0)) promotionList?.get(promotionIndex) else null

    private fun isCurrentWebView(view: WebView?): Boolean = view == viewManager.webView

    fun closePromotion() {
        // When nextWebView returns true, the KitKat deeplink check runs with the new web view's
        // url and the show log uses the current promotionIndex; otherwise the dialog closes.
        if (viewManager is PromotionViewManager && (viewManager as PromotionViewManager).nextWebView()) {
            callDeeplinkForKitKat(viewManager.webView?.url)
            PromotionLog.sendShowLog(activity.applicationContext, currentPromotion, promotionIndex)
        } else {
            close()
        }
    }

    override fun doNotShowToday() {
        // Logged with reason code 2, where back and close use 1; the log and the saved url are
        // both taken before closePromotion runs.
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, 2)
        WebViewPreference.with(activity, contents.global.preferenceConfig).saveNotShowToday(currentPromotion?.url)
        closePromotion()
    }

    override fun loadUrlOnCreate() {
        Log.d(TAG, "loadUrlOnCreate")
        showDialogDelayed()
    }

    override fun onBackPressedClose() {
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, 1)
        closePromotion()
    }

    fun onClickClose(): Boolean {
        PromotionLog.sendCloseLog(currentPromotion, promotionIndex, 1)
        closePromotion()
        return true
    }

    fun onClickErrorView(): Boolean {
        PromotionLog.sendClickLog(currentPromotion, promotionIndex, 6)
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?, isError: Boolean) {
        showDialogWhenPageFinished(view, url)

        // Callbacks from any web view other than viewManager.webView are dropped here and in the
        // other overrides, so only the shown web view's events reach the base controller.
        if (isCurrentWebView(view)) {
            Log.d(TAG, "isWebViewVisible onPageFinished")
            if (viewManager is PromotionViewManager) (viewManager as PromotionViewManager).syncScrollArrow()
            callDeeplinkForKitKat(url)
            super.onPageFinished(view, url, isError)
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (isCurrentWebView(view)) {
            super.onPageStarted(view, url, favicon)
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        if (isCurrentWebView(view)) {
            super.onProgressChanged(view, newProgress)
        }
    }

    fun onReceivedPurchaseResult(result: String?, errorCode: String?, pid: String?) {
        val callback = purchaseCallback
        // The name must be a dotted identifier path such as app.onPurchase; a name with
        // parentheses, quotes or spaces is refused and nothing is sent.
        if (callback == null || !CALLBACK_NAME_REGEX.matches(callback)) {
            Log.d(TAG, "webview sendPurchaseResult invalid callback name: $callback")
            return
        }

        // Each argument is quoted as a JSON string, and nulls become the text null; e.g. result
        // null, errorCode 0 and pid p1 give cb("null", "0", "p1").
        val script = "$callback(${JSONObject.quote("$result")}, ${JSONObject.quote("$errorCode")}, ${JSONObject.quote("$pid")})"

        Log.d(TAG, "webview sendPurchaseResult $script")
        // evaluateJavascript is available from KitKat on, so older versions run the same call
        // through a javascript: url instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            viewManager.webView?.evaluateJavascript(script, null)
        } else {
            viewManager.webView?.loadUrl("javascript:$script")
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        if (isCurrentWebView(view)) {
            super.onReceivedTitle(view, title)
        }
    }

    // Shows the dialog after 2 seconds unless the first page finishes loading before then
    private fun showDialogDelayed() {
        // Without isShowInvisibly nothing is scheduled and delayedShowHandler stays null, so
        // showDialogWhenPageFinished also does nothing.
        if (!contents.isShowInvisibly) {
            return
        }

        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            // The timed show applies only while the first promotion is still current.
            if (promotionIndex == 0) {
                Log.d(TAG, "showDialogDelayed")
                dialog.show()
                delayedShowHandler = null
            }
        }, 2000)
        delayedShowHandler = handler
    }

    private fun showDialogWhenPageFinished(view: WebView?, url: String?) {
        if (delayedShowHandler != null && isCurrentWebView(view)) {
            Log.d(TAG, "showDialogWhenPageFinished")
            // Cancels the pending 2-second show so the dialog is not shown twice; clearing the
            // field makes later page finishes skip this.
            delayedShowHandler?.removeCallbacksAndMessages(null)
            delayedShowHandler = null
            dialog.show()
        }
    }

    private fun callDeeplinkForKitKat(url: String?) {
        // Runs only on KitKat itself, and only for a purchase promotion whose url matches the
        // loaded url ignoring case; other page loads call nothing.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            val currentPromotion = currentPromotion
            if (currentPromotion != null && currentPromotion.contentsType == PromotionData.CONTENTS_TYPE_PURCHASE) {
                if (currentPromotion.url.equals(url, ignoreCase = true)) {
                    Log.d(TAG, "call callLoadDeeplink() for KITKAT")
                    viewManager.webView?.loadUrl("javascript:callLoadDeeplink()")
                }
            }
        }
    }

    companion object {
        private val TAG = PromotionController::class.java.name
        /**
         * A segment starts with a letter, underscore or dollar and continues with word characters
         * or dollars; segments are joined by dots.
         */
        private val CALLBACK_NAME_REGEX = Regex("^[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*$")
    }
}
