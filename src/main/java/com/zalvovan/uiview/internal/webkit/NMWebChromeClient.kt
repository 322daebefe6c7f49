/*
 * Connects WebView chrome events to a controller and to Android UI. Console messages are logged,
 * progress and titles go to the controller, and JavaScript alerts and confirms become dialogs.
 * Popup windows are sent back into the web view that opened them, and fullscreen custom views go
 * to the controller until hidden. File picking runs in two steps: a chooser callback stores the
 * pending ValueCallback and startFileChooser launches a document picker through the controller's
 * activity. The host must then forward onActivityResult so the stored callback receives the picked
 * Uri and is cleared.
 */
package com.zalvovan.uiview.internal.webkit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalvovan.Log
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.util.CookieHelper
import com.zalvovan.uiview.internal.util.DialogUtil

/**
 * Tags the picker launch. onActivityResult ignores any other request code.
 */
private const val PICK_IMAGE_FROM_NM_WEB_CHROME_CLIENT = 40828

@Suppress("UNUSED")
open class NMWebChromeClient(private val controller: BaseWebViewController) : WebChromeClient() {
    /**
     * Shared by onShowCustomView and onHideCustomView. isFullScreen checks its parent, so a view
     * detached on hide reports false.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Filled by the legacy openFileChooser overloads, which take a single Uri. It is cleared after
     * one delivery.
     */
    private var uploadCallback: ValueCallback<Uri>? = null
    /**
     * Filled by onShowFileChooser, which takes an array. It is cleared after one delivery.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    fun isFullScreen(): Boolean {
        // True only while a custom view exists and is attached to a parent. A null view gives
        // false.
        return customView?.parent != null
    }

    /**
     * Example: with RESULT_OK and data.data set to a Uri, uploadCallback gets that Uri and
     * filePathCallback gets an array of one. If the picker was cancelled, they get null and an
     * empty array.
     */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            PICK_IMAGE_FROM_NM_WEB_CHROME_CLIENT -> {
                var uri: Uri? = null
                if (data == null) {
                    Log.w(TAG, "data is null")
                } else {
                    if (null != data.data) {
                        uri = data.data
                    }
                }

                // A non-OK result throws away any returned Uri, even when data carries one.
                if (resultCode != Activity.RESULT_OK || data == null) {
                    uri = null
                }

                if (uploadCallback != null) {
                    uploadCallback!!.onReceiveValue(uri)
                    uploadCallback = null
                }

                if (filePathCallback != null) {
                    val results: Array<Uri>? = uri?.let { uri -> arrayOf(uri) }
                    // Passes an empty array when nothing was picked, never null.
                    filePathCallback!!.onReceiveValue(results ?: arrayOf())
                    filePathCallback = null
                }
            }
        }
    }

    override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
        Log.w("Console Webview", "${cm.message()} -- From line ${cm.lineNumber()} of ${cm.sourceId()}")
        // Returning true marks the message as handled once it is logged.
        return true
    }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, userGesture: Boolean, message: Message?): Boolean {
        Log.v(TAG, "onCreateWindow")
        if (null == view?.context) {
            Log.w(TAG, "context is null")
            // Returns true without sending the message, so no new window is attached.
            return true
        }
        // The temporary WebView is only a catcher. Its first navigation is loaded in the original
        // view and then stopped.
        val wv = WebView(view.context)
        wv.webViewClient = object : WebViewClient() {
            // Load the popup's URL in the original web view instead of the new window
            override fun onPageStarted(newView: WebView?, url: String, favicon: Bitmap?) {
                view.loadUrl(url)
                (newView as? WebView)?.stopLoading()
            }
        }
        (message?.obj as? WebView.WebViewTransport)?.webView = wv
        // Sends the transport back so the WebView takes wv as the new window.
        message?.sendToTarget()
        return true
    }

    override fun onHideCustomView() {
        (customView?.parent as? ViewGroup)?.removeView(customView)
        customViewCallback?.onCustomViewHidden()
        customView = null
        customViewCallback = null
    }

    /**
     * Returns true on every path, so the WebView never shows its own alert. With no Activity, or
     * one that is finishing, the result is cancelled. Both the OK button and a dismiss confirm the
     * alert.
     */
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        val activity: Activity = (view?.context as? Activity) ?: run {
            Log.w(TAG, "activity is null")
            result?.cancel()
            return true
        }

        if (activity.isFinishing) {
            Log.w(TAG, "onJsAlert. activity is finishing")
            result?.cancel()
            return true
        }

        DialogUtil.showDialog(activity) {
            it.setMessage(message)
                    .setPositiveButton(activity.getString(android.R.string.ok)) { _, _ ->
                        result?.confirm()
                    }
                    .setOnCancelListener { result?.confirm() }
        }
        return true
    }

    /**
     * OK confirms. The cancel button or a dismiss cancels, so the script sees false.
     */
    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        val activity = (view?.context as? Activity) ?: run {
            Log.w(TAG, "activity is null")
            result?.cancel()
            return true
        }

        if (activity.isFinishing) {
            Log.w(TAG, "onJsConfirm. activity is finishing")
            result?.cancel()
            return true
        }

        DialogUtil.showDialog(activity) {
            it.setMessage(message)
                    .setPositiveButton(activity.getString(android.R.string.ok)) { _, _ ->
                        result?.confirm()
                    }
                    .setNegativeButton(activity.getString(android.R.string.cancel)) { _, _ ->
                        result?.cancel()
                    }
                    .setOnCancelListener { result?.cancel() }
        }
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        controller.onProgressChanged(view, newProgress)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        Log.v(TAG, "onReceivedTitle. title: $title")
        controller.onReceivedTitle(view, title)
        // Syncs cookies each time a page title arrives.
        CookieHelper.sync()
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        Log.v(TAG, "onShowCustomView")
        customView = view
        customViewCallback = callback
        // A view can have only one parent, so it is detached before the controller adds it.
        if (view?.parent != null) {
            (view.parent as ViewGroup).removeView(customView)
        }
        controller.addFullScreenView(view, callback)
    }

    /**
     * Replaces any callback still pending. Returning true promises the WebView that this callback
     * will be invoked.
     */
    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        Log.v(TAG, "onShowFileChooser")
        this.filePathCallback = filePathCallback
        startFileChooser(fileChooserParams)
        return true
    }

    // openFileChooser for Android < 3.0
    open fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
        Log.v(TAG, "openFileChooser For Android < 3.0")
        uploadCallback = uploadMsg
        openDefaultFileChooser()
    }

    // openFileChooser for Android 3.0+
    open fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
        Log.v(TAG, "openFileChooser For For Android 3.0+")
        //run the browser open file chooser
        uploadCallback = uploadMsg
        openDefaultFileChooser()
    }

    // openFileChooser for Android 4.1+
    override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
        Log.v(TAG, "openFileChooser For For Android 4.1+")
        //run the browser open file chooser
        uploadCallback = uploadMsg
        openDefaultFileChooser()
    }

    override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) {
        // Ignores the requested orientation and uses the two-argument handler.
        onShowCustomView(view, callback)
    }

    protected fun openDefaultFileChooser() {
        // The legacy paths pass no params, so multiple selection is never requested for them.
        startFileChooser(null)
    }

    /**
     *  Opens the system document picker for images; the result arrives in onActivityResult.
     */
    protected fun startFileChooser(fileChooserParams: FileChooserParams?) {
        val i = Intent()
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        i.type = "image/*"
        i.action = Intent.ACTION_OPEN_DOCUMENT
        // Multiple selection is allowed only when params are given and ask for MODE_OPEN_MULTIPLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && fileChooserParams != null) {
            if (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                Log.d(TAG, "onShowFileCooser: MODE_OPEN_MULTIPLE")
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }
        // With no activity, nothing is launched and the stored callback stays pending.
        controller.activity?.startActivityForResult(i, PICK_IMAGE_FROM_NM_WEB_CHROME_CLIENT)
    }

    companion object {
        /**
         * The tag is taken from WebChromeClient's class name, not from this subclass.
         */
        private val TAG = WebChromeClient::class.java.name
    }
}
