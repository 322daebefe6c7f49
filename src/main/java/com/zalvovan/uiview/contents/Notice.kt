package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.notice.NoticeLog
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.util.CookieHelper
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient

/**
 * The private constructor lets only the nested Intro and InGame classes create instances. Their
 * location codes 10001 and 10002 pick the branch taken in onLoadUrl.
 */
open class Notice private constructor(location: Int) : LocationContents(location) {

    class Intro : Notice(10001)
    class InGame : Notice(10002)

    companion object {
        internal val TAG = Notice::class.java.name
    }

    override fun createGlobal() = NoticeGlobal


    /**
     * The defaults are no title bar, dim on and a floating back button. Each byGMC2Boolean lambda
     * receives the config and a boolean for its key, and applies it to the matching setting,
     * replacing the default.
     */
    private val webViewConfig = WebViewConfig()
            .useTitleBar(false)
            .useDim(true)
            .useFloatingBackButton(true)
            .byGMC2Boolean("useGNB") { c, v ->
                Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored")
                c.useTitleBar(v)
            }
            .byGMC2Boolean("useDim") { c, v ->
                Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored")
                c.useDim(v)
            }
            .byGMC2Boolean("noticeFloatingBackButton") { c, v ->
                Log.i(TAG, "Since a noticeFloatingBackButton was set from gmc2, this value is ignored")
                c.useFloatingBackButton(v)
            }
            .byGMC2StrokeColor()

    override fun createDefaultConfig() = webViewConfig


    override fun onLoadUrl(context: Context): Contents.URLResult {
        // Any non-null result from checkSignIn ends loading with that result.
        checkSignIn()?.let { return it }

        val noticeUrl = SessionImpl.getInstance().getUrl("noticeUrl")
        // A missing or empty notice URL ends loading with result code 2.
        if (noticeUrl.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(2))
        }

        // The intro notice is skipped when there is nothing to show
        if(location == 10001) {
            // Deep-link opens bypass the skip and today checks but still go through the
            // notice-count check below.
            if (!fromDeepLink) {
                checkSkipCount(context)?.let { return it }
                checkDoNotShowToday(context, noticeUrl)?.let { return it }
            }

            // The count is fetched synchronously, and only while NoticeGlobal reports it has not
            // been initialised.
            if(!NoticeGlobal.isInitNoticeCount){
                NoticeGlobal.updateNoticeCountSync()
            }
            // Return codes 0 and -1 are both accepted, and a zero count then gives the empty
            // result. Any other code gives result 14 with the code in its message.
            if (NoticeGlobal.returnCode == 0 || NoticeGlobal.returnCode == -1) {
                if(NoticeGlobal.totalNoticeCount == 0){
                    return toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_NOTICE_EMPTY))
                }
            } else {
                return toUrlResult(resultFactory.create(14, format = "returnCode : ${NoticeGlobal.returnCode}"))
            }
        }

        val url = Uri.parse(noticeUrl).buildUpon().let {
            it.appendPath(Configuration.getGameCode())
            it.appendPath("list")
            it
        }.build().toString()

        Log.v(TAG, "url :$url")

        // Cookies are set before the URL is returned, so they are in place when the page loads.
        CookieHelper.setZalvovanCookies(context, SessionImpl.getInstance().cookieForPromotionView)

        return Contents.URLResult(url, null)
    }

    /**
     * Sends logs through url check
     */
    override fun createWebViewClient(controller: BaseWebViewController) = object : NMWebViewClient(controller) {
        override fun handleUrl(view: WebView?, url: String?): Boolean {
            // A null URL is parsed as an empty string, so uri is never null.
            val uri = Uri.parse(url ?: "")

            // "run://" links ask to run or install another game
            if (url?.contains("run://") == true) {
                Log.d(TAG, "RUN WINDOW")

                val activity = view?.context as? Activity

                // Without an Activity no dialog can be shown, so the link is reported as not
                // handled.
                if (activity == null) {
                    Log.w(TAG, "context is not Activity")
                    return false
                }

                if(url.contains("?")) {
                    val gameCode = url.split("?")[0].substring("run://".length)

                    // If the query cannot be read, the exception is turned into a null package
                    // name.
                    val packageName = try { uri.getQueryParameter("packageName")
                    } catch (e: UnsupportedOperationException) {
                        e.printStackTrace()
                        null
                    }

                    Log.v(TAG, "gameCode : $gameCode")
                    Log.v(TAG, "packageName : $packageName")

                    // Without a package name the dialog is driven by the game info URL and the
                    // game code; otherwise it uses the package name.
                    if (packageName.isNullOrEmpty()) {
                        val gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl")
                        DialogUtil.showRunOrInstallGame(activity, gameInfoUrl, gameCode, 0, null)
                    } else {
                        DialogUtil.showRunOrInstallGame(activity, packageName, 0)
                    }

                    NoticeLog.sendRunGameLog(gameCode)
                } else {
                    Log.d(TAG, "gameCode is null or empty")
                }

                return true
            }

            // A deep-link log is sent for the listed types. SHOW and RUN send it only when their
            // query parameter is present.
            when (URLType.get(url, NoticeGlobal.contentsName)) {
                URLType.SHOW -> {
                    val viewUrl = uri.getQueryParameter("url")
                    if (!viewUrl.isNullOrEmpty()) {
                        NoticeLog.sendDeepLinkLog()
                    }
                }
                URLType.OLD_SHOW, URLType.OLD_REWARD, URLType.OLD_WEB_SHOP, URLType.OLD_PASTE,
                URLType.OTHER_KIT, URLType.MARKET, URLType.APP_EVENT -> {
                    NoticeLog.sendDeepLinkLog()
                }
                URLType.RUN -> {
                    val gameCode = uri.getQueryParameter("gamecode")
                    if (!gameCode.isNullOrEmpty()) {
                        NoticeLog.sendDeepLinkLog()
                    }
                }
                URLType.DEFAULT -> {
                    // A DEFAULT link is logged only for mobileNotice pages other than the list URL
                    // this view loaded.
                    if (url?.contains("mobileNotice") == true && url != this@Notice.url) {
                        NoticeLog.sendDeepLinkLog()
                    }
                }
                else -> {
                }
            }

            return super.handleUrl(view, url)
        }
    }

    /**
     * Stays 0 until onActivityReady runs.
     */
    private var openedAt: Long = 0

    override fun onActivityReady(activity: Activity) {
        openedAt = System.currentTimeMillis()
    }

    override fun applyResult(activity: Activity, result: WebViewResult?): WebViewResult? {
        // The closed log goes out before super runs. The incoming result is returned unchanged and
        // super's return value is ignored.
        NoticeLog.sendClosedLog(openedAt)

        super.applyResult(activity, result)
        return result
    }
}
