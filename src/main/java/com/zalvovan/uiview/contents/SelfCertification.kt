/*
 * Runs the self-certification web page as one kind of web content. It builds the page address and
 * a form-encoded POST body from session values, then watches page navigation for completion or
 * error addresses and turns the outcome into a web view result. The navigation client sets
 * isSucceed when the completion address appears, and applyResult reads that flag once the view
 * closes, so a close without that address is reported as canceled. Platform logs are sent when the
 * activity is ready, on success and on cancel.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

internal class SelfCertification : Contents() {

    companion object {
        private val TAG = SelfCertification::class.java.name
    }

    /**
     * Only the navigation client sets this; applyResult reads it to tell a completion from a
     * cancel.
     */
    private var isSucceed: Boolean = false

    private val webViewConfig: WebViewConfig = WebViewConfig().byGMC2StrokeColor()

    private val forcedWebViewConfig: WebViewConfig = WebViewConfig()
        .useTitleBar(true)
        .useDim(false)
        .useFloatingBackButton(false)
        .useControllerBar(false)
        .useProgressBar(true)
        .useNotShowToday(false)
        .useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    /**
     * Without a selfCertificationUrl in the session, this returns result code 2 instead of a page.
     * Otherwise a prefix P gives the address P/s3/mobileSelfAuth.
     */
    override fun onLoadUrl(context: Context): URLResult {
        val prefixUrl: String? = SessionImpl.getInstance().getUrl("selfCertificationUrl")
        if (prefixUrl.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(2))
        }

        val url: String = Uri.parse(prefixUrl!!)
            .buildUpon()
            .appendPath("s3")
            .appendPath("mobileSelfAuth")
            .build()
            .toString()

        // The builder has no scheme or path and serves only to form-encode the parameters.
        // encodedQuery then gives a body like gameCode=G&gameToken=T&playerId=I, where a missing
        // token or player ID is sent as an empty value.
        val params: Uri = Uri.Builder()
            .appendQueryParameter("gameCode", Configuration.getGameCode())
            .appendQueryParameter("gameToken", SessionImpl.getInstance().gameToken ?: "")
            .appendQueryParameter("playerId", SessionImpl.getInstance().playerID ?: "")
            .build()

        val postParams: ByteArray? = params.encodedQuery?.toByteArray(Charsets.UTF_8)

        return URLResult(url, postParams)
    }

    override fun createDefaultConfig(): WebViewConfig = webViewConfig

    override fun getForcedConfigValue(): WebViewConfig {
        return forcedWebViewConfig
    }

    override fun createGlobal(): Global = SelfCertificationGlobal

    override fun createWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            override fun handleUrl(view: WebView?, url: String?): Boolean {
                // Matching ignores case and finds the text anywhere in the address. In every case
                // the address still goes to the base handler below.
                if (url != null && url.contains("/catchMobileSelfAuthComplete", true)) {
                    Log.d(TAG, "Succeed self certification")
                    isSucceed = true
                    sendLog(32)
                    WebViewBroadcast.requestClose()
                } else if (url != null && url.contains("/catchMobileSelfAuthError", true)) {
                    Log.d(TAG, "Failed self certification")
                    WebViewBroadcast.requestClose(resultFactory.create(WebViewResult.RESULT_CODE_SELF_CERTIFICATION_FAILED))
                }
                return super.handleUrl(view, url)
            }
        }
    }

    override fun onActivityReady(activity: Activity) {
        sendLog(30)
    }

    override fun applyResult(activity: Activity, result: WebViewResult?): WebViewResult? {
        var result: WebViewResult? = result

        // Closed without completing certification: report it as canceled
        if (!isSucceed && (result == null || result.resultCode == WebViewResult.RESULT_OK.resultCode)) {
            sendLog(31)
            result = resultFactory.create(WebViewResult.RESULT_CODE_SELF_CERTIFICATION_CANCELED)
        }

        return result
    }

    private fun sendLog(type: Int) {
        val params: Map<String, String> = hashMapOf<String, String>(
            Pair("GameCode", Configuration.getGameCode()),
            Pair("TrackingId", trackingId)
        )
        LogImpl.getInstance().sendPlatformLog(1, type, params)
    }
}
