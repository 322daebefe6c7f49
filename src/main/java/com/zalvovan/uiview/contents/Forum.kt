/*
 * Builds the load URL for one of three forum kinds and sends usage logs while the web view is
 * open. onLoadUrl first checks sign-in and the configured URLs. It then builds a redirect URL from
 * forumType (1 Official, 2 Guild, 3 Intro), which for types 1 and 3 can mean blocking ForumNetwork
 * calls. That redirect URL is wrapped in the session's oven URL, together with a call type and the
 * common cookies. onActivityOpened records a start time that applyResult later uses for a platform
 * log of elapsed time, and the web client forwards sendlog deep links as platform logs.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.forum.ForumConfig
import com.zalvovan.uiview.contents.internal.forum.ForumNetwork
import com.zalvovan.uiview.contents.internal.forum.ForumViewManager
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so only the nested subclasses choose forumType. Only Guild passes a
 * guildId.
 */
internal open class Forum private constructor(
    private val forumType: Int,
    private val guildId: String? = null
) : Contents() {
    companion object {
        private val logTag = Forum::class.java.name
    }

    private val webViewConfig = WebViewConfig()

    /**
     * Returned by getForcedConfigValue. It hides the title and controller bars and turns on dim, a
     * floating back button and a progress bar.
     */
    private val styledConfig = WebViewConfig()
        .useTitleBar(false)
        .useControllerBar(false)
        .useDim(true)
        .strokeColor("#006DCD")
        .useFloatingBackButton(true)
        .useProgressBar(true)
        .useImmersiveSticky(WebViewConfig.ImmersiveMode.NONE)

    /**
     * Set in onActivityOpened and read by sendTrackingLog to compute remainTime.
     */
    private var startTime = 0L
    /**
     * Makes sendLog forward the 600/6 log at most once per instance.
     */
    private var trackingLogSent = false

    private fun sendTrackingLog() {
        val gameCode = ConfigurationImpl.getInstance().gameCode
        // This local shadows the forumType field. It is 10 when there is no guildId (Official and
        // Intro) and 20 for Guild.
        val forumType = if (guildId == null) 10 else 20
        val playerId = SessionImpl.getInstance().playerID
        val callType = 0
        // Now minus startTime is the time the activity has been open, e.g. opened at 1000 and
        // closed at 4000 gives 3000.
        val remainTime = System.currentTimeMillis() - startTime
        val extra = hashMapOf<String, Any?>(
            "gameCode" to gameCode,
            "forumType" to forumType,
            "pid" to playerId,
            "callType" to callType,
            "remainTime" to remainTime,
            "trackingId" to trackingId
        )

        // Sent on every applyResult call, always with log id 600 and detail 7.
        LogImpl.getInstance().sendPlatformLog(600, 7, extra)
    }

    override fun onLoadUrl(context: Context): URLResult {
        // If checkSignIn returns a result, loading stops and that result is returned unchanged.
        checkSignIn()?.let { return it }

        if (ForumConfig.forumWebViewUrl.isEmpty()) {
            Log.d(logTag, "forumWebViewUrl is empty")
            return toUrlResult(resultFactory.create(2))
        }

        val redirectUrl = when (forumType) {
            1 -> {
                val cafeIdResult = ForumNetwork.getCafeIdSync()

                if (cafeIdResult.resultCode != 0) {
                    // A code equal to that of create(14) becomes cafe-not-exist, with the original
                    // code and message in the text. For example, code 5 with message "x" gives
                    // "(5) x".
                    if (cafeIdResult.resultCode == resultFactory.create(14).resultCode) {
                        return toUrlResult(
                            resultFactory.create(
                                WebViewResult.RESULT_CODE_FORUM_CAFE_NOT_EXIST,
                                format = "(" + cafeIdResult.resultCode + ") " + cafeIdResult.message
                            )
                        )
                    }

                    // Any other nonzero code is returned unchanged.
                    return toUrlResult(cafeIdResult)
                }

                // If data is not a String, the path is built from an empty string.
                buildPathUrl(cafeIdResult.data as? String ?: "")
            }
            // The guild path segment is the game code and the guild id joined by an underscore.
            // For example, game code "g1" and guild "77" give "g1_77".
            2 -> Uri.parse(ForumConfig.forumWebViewUrl).buildUpon()
                .appendPath("${Configuration.getGameCode()}_$guildId")
                .build()
                .toString()
            3 -> {
                // The intro loads only when the session value "forumIntroEnable" equals "true",
                // ignoring case. Any other value returns intro-disabled.
                SessionImpl.getInstance().getUrl("forumIntroEnable").takeIf {
                    it.equals("true", ignoreCase = true)
                } ?: return toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_FORUM_INTRO_DISABLE))

                // The skip-count and do-not-show-today checks run only when the forum is not
                // opened from a deep link. Either check can end loading with its own result.
                if (!fromDeepLink) {
                    checkSkipCount(context)?.let { return it }

                    checkDoNotShowToday(context, ForumConfig.forumWebViewUrl)?.let { return it }
                }

                // FYI. Forum Api(intro) 조회
                if (ForumConfig.forumApiUrl.isEmpty()) {
                    Log.d(logTag, "forumApiUrl is empty")
                    return toUrlResult(resultFactory.create(2))
                }

                // Notice state is fetched synchronously only while isInitNoticeExist is false.
                // Otherwise the values already held in ForumNetwork are used.
                if (!ForumNetwork.isInitNoticeExist) {
                    ForumNetwork.updateNoticeExistSync()
                }

                if (ForumNetwork.noticeExistReturnCode != 0) {
                    return toUrlResult(
                        resultFactory.create(
                            14,
                            format = "returnCode : ${ForumNetwork.noticeExistReturnCode}"
                        )
                    )
                }

                if (!ForumNetwork.noticeExist) {
                    return toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_FORUM_NOTICE_EMPTY))
                }

                // A null or empty cafe id from the notice check gives cafe-not-exist.
                val cafeId = ForumNetwork.noticeExistCafeId
                    ?.takeIf { it.isNotEmpty() }
                    ?: return toUrlResult(resultFactory.create(WebViewResult.RESULT_CODE_FORUM_CAFE_NOT_EXIST))

                buildPathUrl(cafeId)
            }
            else -> return toUrlResult(
                resultFactory.create(
                    WebViewResult.RESULT_CODE_FORUM_INVALID_FORUM_TYPE,
                    format = forumType.toString()
                )
            )
        }

        // Every forum type goes through the oven URL, which receives the forum URL as
        // redirect_url.
        val ovenUrl = SessionImpl.getInstance().getUrl("ovenUrl")
        if (ovenUrl.isNullOrEmpty()) {
            Log.w(logTag, "ovenUrl is null")
            return toUrlResult(resultFactory.create(2))
        }

        val loadUrl = Uri.parse(ovenUrl).buildUpon()
            .appendQueryParameter("redirect_url", redirectUrl)
            .appendQueryParameter("callType", "0")
            .apply {
                // Each common cookie with a non-null value becomes a query parameter. Cookies with
                // null values are skipped.
                SessionImpl.getInstance().commonCookies.forEach {
                    if (it.value != null) {
                        appendQueryParameter(it.key, it.value!!)
                    }
                }
            }
            .build()
            .toString()

        return URLResult(loadUrl, null)
    }

    /**
     * Appends a single path segment to forumWebViewUrl. For example, cafe id "123" gives the base
     * URL followed by "/123".
     */
    private fun buildPathUrl(path: String) = Uri.parse(ForumConfig.forumWebViewUrl).buildUpon()
        .appendPath(path)
        .build()
        .toString()

    override fun createGlobal(): Contents.Global = ForumGlobal
    override fun createDefaultConfig() = webViewConfig

    override fun createViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager = ForumViewManager(controller, config)

    override fun createWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {
            /**
             * A sendlog deep link is forwarded as a log and still goes on to the default handling.
             */
            override fun handleUrl(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url ?: "")

                if (WebViewDeepLinkUtil.matches(uri.scheme, WebViewDeepLinkUtil.SCHEME)
                    && WebViewDeepLinkUtil.matches(uri.host, "nmwebview")
                    && WebViewDeepLinkUtil.matches(uri.path, "sendlog")) {
                    sendLog(uri)
                }

                return super.handleUrl(view, url)
            }
        }
    }

    override fun getForcedConfigValue() = styledConfig

    override fun onActivityOpened(activity: Activity, controller: BaseWebViewController) {
        super.onActivityOpened(activity, controller)

        startTime = System.currentTimeMillis()
    }

    /**
     * The tracking log is sent on every call, before the base class applies the result.
     */
    override fun applyResult(activity: Activity, controller: BaseWebViewController, result: WebViewResult?): WebViewResult? {
        sendTrackingLog()

        return super.applyResult(activity, controller, result)
    }

    private fun sendLog(uri: Uri) {
        // Missing parameters default to id 0, detail 0 and an empty JSON object. These fail the id
        // 600 check, so nothing is sent.
        val logId = uri.getQueryParameter("logId") ?: "0"
        val logDetailId = uri.getQueryParameter("logDetailId") ?: "0"
        val logDes = uri.getQueryParameter("logDes") ?: "{}"

        try {
            val id = logId.toInt()
            val detailId = logDetailId.toInt()
            val map = Utils.toMap(JSONObject(logDes))

            // Only log id 600 is forwarded. Detail 6 gets trackingId added and is sent once; any
            // other detail is sent every time.
            if (id == 600) {
                if (detailId == 6) {
                    if (!trackingLogSent) {
                        map["trackingId"] = trackingId
                        sendPlatformLog2(id, detailId, map)
                        trackingLogSent = true
                    }
                } else {
                    sendPlatformLog2(id, detailId, map)
                }
            }
        } catch (e: NumberFormatException) {
            // A malformed number or malformed JSON only prints a stack trace, and the log is
            // dropped.
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    private fun sendPlatformLog2(logId: Int, logDetailId: Int, map: Map<String, Any>) {
        LogImpl.getInstance().sendPlatformLog(logId, logDetailId, map)
    }

    internal class Official : Forum(1)
    internal class Guild(guildId: String) : Forum(2, guildId)
    internal class Intro : Forum(3)
}
