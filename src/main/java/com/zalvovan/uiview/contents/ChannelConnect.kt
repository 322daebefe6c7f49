/*
 * Decides whether the Channel Connect web page may open at one of three location codes and, once
 * it is open, handles its connect deep link. onLoadUrl runs a fixed chain of gates: location,
 * sign-in, not-show-today, configured URL, then per-location rules. It returns either the page URL
 * or a result that blocks the load. For the default location it reads a per-player exposure count
 * and date from ChannelConnectPreference and may query the reward status endpoint; applyResult
 * writes those same two values back when the page closes. The WebView client sends matching
 * connect links to startConnectDeepLink, which connects the session to a channel, reloads the page
 * on success and shows a localized dialog.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectChannelManager
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectConfig
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectLog
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectPreference
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import com.zalvovan.util.Utils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The constructor is private, so only the three nested subclasses below can create instances, and
 * each one fixes a single location code.
 */
open class ChannelConnect private constructor(location: Int) : LocationContents(location) {

    class Default : ChannelConnect(22001)

    class Guest : ChannelConnect(22002)

    class Link : ChannelConnect(22003)

    /**
     * Passed to every WebViewResult.Factory here, so result messages show which location produced
     * them; the else text covers any code outside the three known ones.
     */
    private val logPrefix =
        when (location) {
            22001 -> "DefaultLocation | "
            22002 -> "GuestLocation | "
            22003 -> "LinkLocation | "
            else -> "UnknownLocation | "
        }

    /**
     * Built once per instance; createDefaultConfig returns this same object every time.
     */
    private val webViewConfig =
        WebViewConfig()
            .useTitleBar(false)
            .byGMC2Boolean("channel_connect_use_gnb", TitleBarSetter)
            .useDim(true)
            .byGMC2Boolean("channel_connect_use_dim", DimSetter)
            .strokeColor("#5d5dc8")
            .byGMC2StrokeColor("channel_connect_stroke_color")
            .useFloatingBackButton(false)
            .byGMC2Boolean(
                "channel_connect_floating_back_button",
                FloatingBackButtonSetter
            )

    /**
     * Each setter runs when the matching GMC2 value exists and overrides the default set just
     * before it in webViewConfig.
     */
    private object TitleBarSetter :
        Function2<WebViewConfig, Boolean, Unit> {

        override fun invoke(p1: WebViewConfig, p2: Boolean) {
            Log.i(LOG_TAG, "Since a useTitleBar was set from gmc2, this value is ignored")
            p1.useTitleBar(p2)
        }
    }

    private object DimSetter :
        Function2<WebViewConfig, Boolean, Unit> {

        override fun invoke(p1: WebViewConfig, p2: Boolean) {
            Log.i(LOG_TAG, "Since a useDim was set from gmc2, this value is ignored")
            p1.useDim(p2)
        }
    }

    private object FloatingBackButtonSetter :
        Function2<WebViewConfig, Boolean, Unit> {

        override fun invoke(p1: WebViewConfig, p2: Boolean) {
            Log.i(LOG_TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            p1.useFloatingBackButton(p2)
        }
    }

    /**
     * Wraps the callback-based status request so onLoadUrl gets the result as a return value. If
     * toSync yields null, a result built with code 0 is returned instead, so callers never see
     * null.
     */
    private fun getChannelConnectStatusSync(): WebViewResult {
        return WebViewUtil.toSync<WebViewResult> { cont ->
            getChannelConnectStatus {
                cont.submit(it)
            }
        } ?: resultFactory.create(0)
    }

    /**
     * The gates run in a fixed order and the first one that fails returns a blocking result. The
     * cheap checks of location, sign-in and settings come first. The status network request is
     * reached only for the default location, and only after the count, date and connected-channel
     * checks have all passed.
     */
    override fun onLoadUrl(context: Context): URLResult {
        // Built per call from the global contents code, so each blocking result below carries that
        // code plus this instance's logPrefix.
        val resultFactory =
            WebViewResult.Factory(
                createGlobal().contentsCode,
                logPrefix
            )

        // 지원하지 않는 location 이면 로드 차단
        when (location) {
            22001,
            22002,
            22003 -> {
                // Allowed
            }
            else -> {
                return toUrlResult(
                    resultFactory.create(
                        7,
                        errorMessage = location.toString()
                    )
                )
            }
        }

        // A non-null result from the sign-in check ends the load early.
        checkSignIn(logPrefix)?.let { return it }

        // Loads that come from a deep link skip the not-show-today check.
        if (!fromDeepLink) {
            // The domain passed here is the same one getChannelConnectStatus later uses to build
            // the status URL.
            checkDoNotShowToday(context, ChannelConnectConfig.getChannelConnectDomain(), logPrefix)?.let { return it }
        }
        // Channel Connect URL 가 없으면 로드 차단
        if (ChannelConnectConfig.getChannelConnectUrl().isEmpty()) {
            return toUrlResult(
                resultFactory.create(2)
            )
        }

        when (location) {
            22001 -> {
                // GMC 옵션 필터링
                if (!ChannelConnectConfig.isDefaultLocationEnabled()) {
                    return toUrlResult(
                        resultFactory.create(
                            WebViewResult.RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED
                        )
                    )
                }

                // PlayerId 가 없으면 로드 차단
                val playerId = SessionImpl.getInstance()?.playerID
                // Exposure count and date are stored per player, so a missing or empty player id
                // stops the load before any preference is read.
                if (playerId.isNullOrEmpty()) {
                    return toUrlResult(
                        resultFactory.create(15)
                    )
                }

                // 노출 횟수 검증
                val exposureCount =
                    ChannelConnectPreference.getExposedCount(
                        context,
                        playerId
                    )
                // For example, with a configured maximum of 3, a stored count of 3 blocks the load
                // and reports "3 / 3". Counts of 0 to 2 continue to the date check.
                if (exposureCount >= ChannelConnectConfig.getMaxDefaultLocationCount()) {
                    return toUrlResult(
                        resultFactory.create(
                            WebViewResult.RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED,
                            errorMessage = "$exposureCount / ${ChannelConnectConfig.getMaxDefaultLocationCount()}"
                        )
                    )
                }

                // 노출 날짜 검증
                val exposureDate =
                    ChannelConnectPreference.getExposedDate(
                        context,
                        playerId
                    )
                // Locale.US keeps the formatted digits fixed whatever the device locale. Only a
                // stored date equal to today's eight-digit string blocks; a date from any earlier
                // day lets the load continue.
                val now = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
                if (exposureDate == now) {
                    return toUrlResult(
                        resultFactory.create(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY)
                    )
                }

                // 연동된 채널이 없으면 로드
                if (!ChannelConnectChannelManager.isConnectedAnyChannel()) {
                    // With no channel connected there is nothing to ask the reward server about,
                    // so the page loads without a status request.
                    return URLResult(ChannelConnectConfig.getChannelConnectUrl(), null)
                }

                // 연동 상태 조회로 이동
                val result = getChannelConnectStatusSync()
                // 모두 수령했으면 차단
                (result.data as? JSONObject)?.let { json ->
                    val resultData = json.optJSONObject("resultData")
                    // A missing array is treated as empty. The loop then never runs, allRewarded
                    // stays true and the load is blocked.
                    val channelRewards = resultData?.optJSONArray("channelRewards") ?: JSONArray()
                    var allRewarded = true
                    for (i in 0 until channelRewards.length()) {
                        // Only a status of R or E, compared without case, keeps allRewarded true.
                        // For example, statuses R then P stop at the second entry, and the page
                        // loads.
                        val status = channelRewards.optJSONObject(i).optString("status")
                        if (status.isNullOrEmpty()) {
                            allRewarded = false
                            break
                        }
                        if (!status.equals("R", ignoreCase = true) && !status.equals("E", ignoreCase = true)) {
                            allRewarded = false
                            break
                        }
                    }
                    return if (allRewarded) {
                        // Raising the stored count to the maximum makes the count gate above block
                        // later loads for this player without another status request.
                        ChannelConnectPreference.saveExposedCount(
                            context,
                            playerId,
                            ChannelConnectConfig.getMaxDefaultLocationCount()
                        )
                        toUrlResult(
                            resultFactory.create(
                                WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD
                            )
                        )
                    } else {
                        URLResult(ChannelConnectConfig.getChannelConnectUrl(), null)
                    }
                }
                // Reached when the status result holds no JSONObject, as with the error results
                // from getChannelConnectStatus, whose data is an HTTP code or nothing. The load
                // then ends with that result.
                return URLResult(result)
            }
            22002 -> {
                // 채널이 하나라도 연동되어 있으면 로드 차단
                if (ChannelConnectChannelManager.isConnectedAnyChannel()) {
                    return toUrlResult(
                        resultFactory.create(
                            WebViewResult.RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST
                        )
                    )
                }

                // GMC 옵션 필터링
                if (!ChannelConnectConfig.isGuestLocationEnabled()) {
                    return toUrlResult(
                        resultFactory.create(
                            WebViewResult.RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED
                        )
                    )
                }

                return URLResult(ChannelConnectConfig.getChannelConnectUrl(), null)
            }
            22003 -> {
                // The link location needs no extra gates beyond the shared checks above.
                return URLResult(ChannelConnectConfig.getChannelConnectUrl(), null)
            }
            else -> {
                return toUrlResult(
                    resultFactory.create(0)
                )
            }
        }
    }

    override fun createDefaultConfig(): WebViewConfig {
        // Returns the shared instance, so every caller gets the same GMC2-adjusted settings.
        return webViewConfig
    }

    override fun createGlobal(): Global {
        return ChannelConnectGlobal
    }

    override fun createWebViewClient(controller: BaseWebViewController): NMWebViewClient {
        return object : NMWebViewClient(controller) {

            override fun handleUrl(
                view: WebView?,
                url: String?
            ): Boolean {
                // A null url is parsed as an empty string, so Uri.parse never receives null. Only
                // a link whose scheme, host and path all match is intercepted; any other link goes
                // to the base client.
                val uri = Uri.parse(url ?: "")

                val scheme = uri.scheme
                if (WebViewDeepLinkUtil.matches(scheme, WebViewDeepLinkUtil.SCHEME)) {
                    val host = uri.host
                    if (WebViewDeepLinkUtil.matches(host, "nmwebview")) {
                        val path = uri.path
                        if (WebViewDeepLinkUtil.matches(
                                path,
                                "connect"
                            )
                        ) {
                            startConnectDeepLink(view, uri)
                            // Returning true tells the WebView the link is handled, even if
                            // startConnectDeepLink then exits early on one of its guards.
                            return true
                        }
                    }
                }

                return super.handleUrl(view, url)
            }
        }
    }

    /**
     * Calls GET {domain}/channelreward/status and reports exactly one WebViewResult through
     * onReceive. A blank domain reports code 2 right away with no request. An HTTP failure, a
     * missing or non-zero errorCode, or a body that is not JSON each report an error code. Only a
     * zero errorCode reports code 0 with the parsed JSON as data.
     */
    private fun getChannelConnectStatus(
        onReceive: (WebViewResult) -> Unit
    ) {
        Log.d(LOG_TAG, "Request /channelreward/status")

        val resultFactory =
            WebViewResult.Factory(
                ChannelConnectGlobal.contentsCode,
                logPrefix
            )

        val domain = ChannelConnectConfig.getChannelConnectDomain()
        if (domain.isEmpty()) {
            onReceive(resultFactory.create(2))
            return
        }

        val url =
            Uri.parse(domain)
                .buildUpon()
                .appendPath("channelreward")
                .appendPath("status")
                .build()
                .toString()

        val params = hashMapOf(
            "gameCode" to Configuration.getGameCode(),
            "playerId" to SessionImpl.getInstance().playerID,
            "os" to "AOS",
            "localeCode" to Locale.getDefault().toString()
        )

        // characterId is sent only when it is present and non-empty, and channels only when at
        // least one is connected, so absent values never reach the query.
        ChannelConnectConfig.getCharacterId()?.let {
            if (it.isNotEmpty()) {
                params["characterId"] = it
            }
        }

        ChannelConnectChannelManager.getConnectedChannels()
            .let {
                if (it.isNotEmpty()) {
                    params["channels"] = it
                }
            }

        val task = HttpAsyncTask(url, "GET")
        task.addHeader("Accept", "application/json")
        task.execute(params, object : HttpAsyncTask.HttpAsyncTaskListener {

            override fun onReceive(result: Result, s: String?) {
                if (!result.isSuccess) {
                    val message = "(${result.code}) ${result.message}"
                    onReceive(
                        resultFactory.create(
                            14,
                            data = result.code,
                            errorMessage = message
                        )
                    )
                } else {
                    // A null body is parsed as an empty string, which fails as JSON and reports
                    // code 4 with the raw body as the message.
                    val json = try {
                        JSONObject(s ?: "")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        onReceive(
                            resultFactory.create(4, errorMessage = s ?: "")
                        )
                        return
                    }
                    // optInt defaults to -1, so a response without errorCode counts as a failure
                    // just like a non-zero code. The message uses the HTTP result's code and text,
                    // not the body's errorCode.
                    if (json.optInt("errorCode", -1) != 0) {
                        val message = "(${result.code}) ${result.message}"
                        onReceive(
                            resultFactory.create(
                                14,
                                data = result.code,
                                errorMessage = message
                            )
                        )
                    } else {
                        // This JSONObject is what onLoadUrl casts from result.data to read
                        // resultData.channelRewards.
                        onReceive(WebViewResult(0, "", json))
                    }
                }
            }
        })
    }

    /**
     * Each guard only logs and returns, so a failed guard leaves the page as it is with no dialog.
     * The channelcode query value is matched against ChannelManager's channels to find the name
     * passed to connectToChannel and the idKey recorded on success.
     */
    private fun startConnectDeepLink(webView: WebView?, url: Uri) {
        if (webView == null) {
            Log.d(LOG_TAG, "/connect webView is null")
            return
        }

        val activity = webView.context as? Activity
        if (activity == null || activity.isFinishing) {
            Log.d(LOG_TAG, "/connect activity is null or finishing")
            return
        }

        val channelCode =
            url.getQueryParameter("channelcode")
        Log.d(LOG_TAG, "/connect channelCode:$channelCode")
        if (channelCode.isNullOrEmpty()) {
            Log.d(LOG_TAG, "/connect channelCode is null or empty")
            return
        }

        val session = Session.getInstance()
        if (session == null) {
            Log.d(LOG_TAG, "session is not initialized")
            return
        }

        var channelName: String? = null
        var channelIdKey: String? = null
        // Stops at the first channel whose code equals channelCode. If none matches, channelName
        // and channelIdKey stay null.
        for (preDefinedChannelName in ChannelManager.getInstance().channelKeys) {
            val channel = ChannelManager.getInstance().getChannel(preDefinedChannelName) ?: continue
            if (channel.code == channelCode) {
                channelName = channel.name
                channelIdKey = channel.idKey
                break
            }
        }
        Log.d(LOG_TAG, "channelName : $channelName")

        // Every result code is turned into one message string, and the same dialog code then shows
        // it.
        session.connectToChannel(channelName, object : Session.ConnectToChannelListener {
            override fun onConnect(
                result: Result,
                list: List<Session.ChannelConnectOption>?
            ) {
                Log.v(
                    LOG_TAG,
                    "connectToChannel callback | onConnect : $result"
                )
                val message: String = when (result.code) {
                    0 -> {
                        // The localized name comes from the auth.channel.<code> resource. When
                        // that resource is missing or empty, the channel name is used, and if that
                        // is also null the result is the empty string.
                        val channelDisplayName = getString(
                            activity,
                            "auth.channel." +
                                    channelCode
                        )
                            .let { if (it.isNullOrEmpty()) channelName else it } ?: ""

                        // Channel Connected Log
                        ChannelConnectLog.sendChannelConnectedLog(
                            Configuration.getGameCode(),
                            channelCode,
                            session.getChannelID(channelName)
                        )

                        // Stores the idKey with every "Key" removed; for example, "abcKey" is
                        // stored as "abc".
                        if (!channelIdKey.isNullOrEmpty()) {
                            ChannelConnectChannelManager.getConnectedChannelsByChannelConnect()
                                .add(
                                    channelIdKey.replace(
                                        "Key",
                                        ""
                                    )
                                )
                        }

                        // Load Channel Connect URL
                        val url = ChannelConnectConfig.getChannelConnectUrl()
                        Log.v(LOG_TAG, "url : $url")
                        // Reloads the Channel Connect page in the same WebView so it reflects the
                        // new connection before the success dialog appears.
                        webView.loadUrl(url)
                        getString(
                            activity,
                            "auth.msg.5",
                            channelDisplayName
                        )
                    }
                    65539, 65540 -> {
                        getString(activity, "auth.error.3") +
                                "\n" +
                                getString(activity, "auth.error.1", result.code)
                    }
                    131073 -> {
                        getString(activity, "auth.cancel")
                    }
                    196614 -> {
                        getString(activity, "auth.progress")
                    }
                    327682 -> {
                        // Picks the first option of type Cancel and selects it with no listener,
                        // then shows the auth.msg.8 text.
                        for (channelOption in list!!) {
                            if (channelOption.type == Session.ChannelConnectOptionType.Cancel) {
                                session.selectChannelConnectOption(
                                    channelOption,
                                    null
                                )
                                break
                            }
                        }
                        getString(activity, "auth.msg.8")
                    }
                    else -> getString(activity, "auth.error.2") +
                            "\n" +
                            getString(activity, "auth.error.1", result.code)
                }

                // The callback can arrive after the activity began finishing, so the dialog is
                // skipped and the message is only logged.
                if (activity.isFinishing) {
                    Log.w(LOG_TAG, "activity is finishing : $message")
                    return
                }

                // Shows one dialog with a single button that only dismisses it; the button label
                // comes from auth.msg.9.
                DialogUtil.showDialog(
                    activity
                ) {
                    it
                        .setMessage(message)
                        .setPositiveButton(
                            getString(activity, "auth.msg.9")
                        ) { dialog, which -> dialog.dismiss() }
                }
            }
        })
    }

    /**
     * Resolves the string resource by name in the locale context from WebViewUtil and formats it
     * with formatArgs. A missing resource gives an empty string instead of an exception, which the
     * fallback at the display-name lookup relies on.
     */
    private fun getString(activity: Activity, key: String, vararg formatArgs: Any?): String {
        WebViewUtil.getLocaleContext(activity)
            .let { localeContext ->
                return try {
                    return localeContext.getString(
                        Utils.getResourceId(localeContext, "string", key),
                        *formatArgs
                    )
                } catch (e: Resources.NotFoundException) {
                    e.printStackTrace()
                    ""
                }
            }
    }

    /**
     * Sends the closed log for every location. Only the default location with a non-empty player
     * id records today's date and increments the exposure count. These are the two values
     * onLoadUrl checks before the next default-location load. The result passed in is returned
     * unchanged after the base class handles it.
     */
    override fun applyResult(activity: Activity, result: WebViewResult?): WebViewResult? {
        ChannelConnectLog.sendClosedLog(location)

        val playerId =
            if (location == 22001) {
                SessionImpl.getInstance()?.playerID
            } else {
                null
            }
        val applicationContext = activity.applicationContext

        if (!playerId.isNullOrEmpty() && applicationContext != null) {
            ChannelConnectPreference.saveExposeDate(activity, playerId)
            ChannelConnectPreference.addExposedCount(activity, playerId)
        }

        super.applyResult(activity, result)
        return result
    }

    companion object {

        /**
         * Shared by every instance and by the setter objects above, which log under this class
         * name.
         */
        private val LOG_TAG = ChannelConnect::class.java.name
    }

}
