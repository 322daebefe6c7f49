/*
 * Registers the generic web view type under code 0 and builds CommonWebView contents from the url
 * query parameter of the show-path URI. A missing or empty url produces a result with code 2,
 * whose message is logged and whose result code selects the error dialog, and no contents are
 * returned.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object CommonWebViewGlobal : Contents.Global() {
    private val TAG: String = CommonWebViewGlobal::class.java.name

    private val contentsType: Int = 0

    private val enabled: Boolean = true

    override val contentsName: String = "commonwebview"

    override fun computeContentsCode(): Int = contentsType

    /**
     * Returns the enabled flag, which is always true, so set-config is disabled for this type.
     */
    override fun shouldDisableSetConfig(): Boolean = enabled

    private val config: WebViewPreference.Config
            = WebViewPreference.Config("ZalvovanS.CommonWebView")

    override fun createPreferenceConfig(): WebViewPreference.Config = config

    override fun createContents(activity: Activity, showPathUri: Uri): Contents? {
        val url: String? = showPathUri.getQueryParameter("url")
        if (url.isNullOrEmpty()) {
            val webViewResult = resultFactory.create(2, null, true)
            Log.w(TAG, webViewResult.message)
            DialogUtil.showErrorDialog(activity, webViewResult.resultCode)
            return null
        }

        // getQueryParameter has already decoded once, so this decodes a second time; e.g. a
        // parameter carrying https%253A ends up as https:.
        return CommonWebView(Uri.decode(url))
    }
}
