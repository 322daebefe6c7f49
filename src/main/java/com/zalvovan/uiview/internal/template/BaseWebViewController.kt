/*
 * Contract for the object that hosts a web screen: it exposes the activity, the contents being
 * shown, and tracking and user data. It also receives page lifecycle events, title and progress
 * updates, full-screen views and close requests.
 */
package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents

interface BaseWebViewController {

    val userData: HashMap<String, String>
    val activity: Activity?
    val callbackKitName: String
    val trackingId: String
    val contents: Contents
    val contentsName: String
    fun addFullScreenView(view: View?, callback: WebChromeClient.CustomViewCallback?)
    /**
     * When no value is given, RESULT_OK is passed; the parameter is nullable.
     */
    fun close(customClose: WebViewResult? = WebViewResult.RESULT_OK)
    fun doNotShowToday()
    fun onReceivedTitle(view : WebView?, title : String?)
    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)
    fun onPageFinished(view: WebView?, url: String?, isReload: Boolean)
    fun onProgressChanged(view: WebView?, newProgress: Int)
}
