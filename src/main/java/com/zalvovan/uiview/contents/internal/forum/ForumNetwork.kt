/*
 * Sends forum HTTP requests that carry cookies built from the session and configuration, and
 * reports the outcomes through callbacks or through synchronous wrappers. updateNoticeExist
 * queries an endpoint under forumApiUrl with the extended cookie and stores the answer in the
 * internal notice fields, which other code reads. getCafeId queries forumServerUrl with only the
 * auth cookie and turns the outcome into a WebViewResult. The two Sync functions wrap these calls
 * with WebViewUtil.toSync, passing a Continuation that the callback submits to. Both cookie
 * getters rebuild their strings from current values on every access.
 */
package com.zalvovan.uiview.contents.internal.forum

import android.net.Uri
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.ForumGlobal
import com.zalvovan.uiview.internal.util.Continuation
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject
import java.security.InvalidParameterException
import java.util.Locale

object ForumNetwork {

    private val TAG = ForumNetwork::class.java.name

    /**
     * getCafeId builds its failure results here under ForumGlobal.contentsCode; its success result
     * is constructed directly instead.
     */
    private val resultFactory = WebViewResult.Factory(ForumGlobal.contentsCode)

    /**
     * Becomes true only after a response parses with code 0, and nothing in this object resets it.
     */
    internal var isInitNoticeExist: Boolean = false
    /**
     * Holds the last parsed code and stays -1 until some response parses, even a failed one.
     */
    internal var noticeExistReturnCode: Int = -1
    internal var noticeExist: Boolean = false
    internal var noticeExistCafeId: String = ""

    /**
     * Builds "name=value; " pairs in a fixed order, ending with a trailing "; ". For game code G1
     * and locale en_US it begins "callType=0; NMGameCode=G1; NMLanguage=en_US; ". A missing game
     * code, language or player ID throws InvalidParameterException, and a missing token throws
     * IllegalStateException. These throws happen in the caller before any request is made.
     */
    private val buildAuthCookie
        get(): String {
            val nmGameCode = Configuration.getGameCode()
            val nmLanguage = Locale.getDefault().toString()

            val s = SessionImpl.getInstance()
            val nmPlayerId = s.playerID
            val nmGameToken = s.gameToken

            val authCookie = StringBuilder().apply {
                append("callType=0; ")

                if (nmGameCode.isNullOrEmpty()) {
                    val exMsg = "NMGameCode is null"
                    Log.e(TAG, "Not Authenticated: $exMsg")
                    throw InvalidParameterException(exMsg)
                }
                append("NMGameCode=$nmGameCode; ")

                if (nmLanguage.isEmpty()) {
                    val exMsg = "NMLanguage is null"
                    Log.e(TAG, "Not Authenticated: $exMsg")
                    throw InvalidParameterException(exMsg)
                }
                append("NMLanguage=${Locale.getDefault()}; ")

                if (nmPlayerId.isNullOrEmpty()) {
                    val exMsg = "NMPlayerID is null"
                    Log.e(TAG, "Not Authenticated: $exMsg")
                    throw InvalidParameterException(exMsg)
                }
                append("NMPlayerID=$nmPlayerId; ")

                if (nmGameToken.isNullOrEmpty()) {
                    val exMsg = "NMGameToken is null"
                    Log.e(TAG, "Not Authenticated: $exMsg")
                    throw IllegalStateException("Not Authenticated: $exMsg")
                }
                append("NMGameToken=$nmGameToken; ")

            }.toString()
            Log.d(TAG, "generate cookie")
            return authCookie
        }

    /**
     * Starts from buildAuthCookie, so it inherits that getter's exceptions. Each extra field is
     * appended only when present. A missing field is logged as a warning and left out rather than
     * thrown.
     */
    private val buildExtensionCookie
        get(): String {
            val session: SessionImpl = SessionImpl.getInstance()
            val nmMarketType: String? = Configuration.getMarket()
            val nmRegion: String? = session.region
            val nmWorld: String? = session.world
            val nmJoinedCountryCode: String? = session.joinedCountryCode
            val nmCountryCode: String? = session.countryCode
            val nmCharacterID: String? = NetworkExtensionCache.getInstance().get("NMCharacterID")
            val nmTimeZone: String? = Utils.getTimeZoneOnLog()

            return StringBuilder(buildAuthCookie).apply {
                if (nmMarketType.isNullOrEmpty()) {
                    Log.w(TAG, "NMMarketType is null")
                } else {
                    append("NMMarketType=$nmMarketType; ")
                }

                if (nmRegion.isNullOrEmpty()) {
                    val exMsg = "NMRegion is null"
                    Log.w(TAG, "Not Authenticated: $exMsg")
                } else {
                    append("NMRegion=$nmRegion; ")
                }
                if (nmWorld.isNullOrEmpty()) {
                    val exMsg = "NMWorld is null"
                    Log.w(TAG, "Not Authenticated: $exMsg")
                } else {
                    append("NMWorld=$nmWorld; ")
                }
                if (nmJoinedCountryCode.isNullOrEmpty()) {
                    val exMsg = "NMJoinedCountryCode is null"
                    Log.w(TAG, "Not Authenticated: $exMsg")
                } else {
                    append("NMJoinedCountryCode=$nmJoinedCountryCode; ")
                }
                if (nmCountryCode.isNullOrEmpty()) {
                    val exMsg = "NMCountryCode is null"
                    Log.w(TAG, "Not Authenticated: $exMsg")
                } else {
                    append("NMCountryCode=$nmCountryCode; ")
                }
                if (nmCharacterID.isNullOrEmpty()) {
                    val exMsg = "NMCharacterID is null"
                    Log.w(TAG, "Not Authenticated: $exMsg")
                } else {
                    append("NMCharacterID=$nmCharacterID; ")
                }
                if (nmTimeZone.isNullOrEmpty()) {
                    val exMsg = "NMTimeZone is null"
                    Log.w(TAG, "Not Authenticated: $exMsg")
                } else {
                    append("NMTimeZone=$nmTimeZone; ")
                }
            }.toString().also { Log.d(TAG, "generate extensionCookie") }
        }

    /**
     * If toSync yields null, this falls back to a result created with code 0.
     */
    fun getCafeIdSync(): WebViewResult {
        return WebViewUtil.toSync { cont: Continuation<WebViewResult> ->
            getCafeId { cont.submit(it) }
        } ?: run {
            resultFactory.create(0)
        }
    }

    /**
     * The callback runs on the empty-URL path and after every completed request, whether it
     * succeeded or failed to parse. An exception from buildExtensionCookie propagates before any
     * request is sent, so the callback does not run in that case.
     */
    fun updateNoticeExist(callback: (() -> Unit)? = null) {
        Log.d(TAG, "Request updateNoticeExist")
        if (ForumConfig.forumApiUrl.isEmpty()) {
            Log.d(TAG, "forumApiUrl is empty")
            callback?.invoke()
            return
        }

        val requestUrl = Uri.parse(ForumConfig.forumApiUrl).buildUpon().appendPath("api")
            .appendPath("game").appendPath(Configuration.getGameCode())
            .appendPath("information").appendPath("exist").build()
        val request = HttpAsyncTask(requestUrl.toString(), "GET").apply {
            addHeader("Cookie", buildExtensionCookie)
        }
        request.execute { result, response ->
            when (result.isSuccess) {
                true -> {
                    try {
                        // A null response becomes "", which JSONObject rejects with a
                        // JSONException that is caught below. In that case the notice fields keep
                        // their earlier values.
                        val json = JSONObject(response ?: "")
                        // optInt returns 0 when "code" is absent, so a body without "code" takes
                        // the update branch.
                        noticeExistReturnCode = json.optInt("code")
                        if (noticeExistReturnCode == 0) {
                            isInitNoticeExist = true
                            noticeExist = json.optBoolean("exist")
                            noticeExistCafeId = json.optString("cafeId")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                false -> {}
            }

            callback?.invoke()
        }
    }

    /**
     * Waits for the callback's single submit of Unit and discards whatever toSync returns.
     */
    fun updateNoticeExistSync() {
        WebViewUtil.toSync { cont: Continuation<Unit> ->
            updateNoticeExist { cont.submit(Unit) }
        }
    }

    /**
     * An empty server URL reports a code-2 result at once, without any network call.
     */
    private fun getCafeId(onGetCafeId: (WebViewResult) -> Unit) {
        if (ForumConfig.forumServerUrl.isEmpty()) {
            onGetCafeId(resultFactory.create(2))
            return
        }

        val requestUrl = Uri.parse(ForumConfig.forumServerUrl).buildUpon()
            .appendPath("cafe").appendPath("officialCafeId").build()
        val request = HttpAsyncTask(requestUrl.toString(), "GET").apply {
            // Only the auth cookie is sent here, not the extension fields.
            addHeader("Cookie", buildAuthCookie)
        }
        request.execute { result, response ->
            onGetCafeId.invoke(
                when (result.isSuccess) {
                    true -> {
                        var json: JSONObject
                        try {
                            json = JSONObject(response ?: "")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            // Reports the raw response under code 4 directly. return@execute then
                            // skips the outer invoke, so the callback still runs only once.
                            onGetCafeId(
                                resultFactory.create(
                                    4,
                                    format = response?: ""
                                )
                            )
                            return@execute
                        }

                        val resultCode = json.optString("resultCode")
                        // The comparison ignores case, so "success" also passes. A missing cafeId
                        // becomes an empty string through optString.
                        if (resultCode.equals("SUCCESS", true)) {
                            WebViewResult(0, "", json.optString("cafeId"))
                        } else {
                            val resultMessage = json.optString("resultMessage")
                            // For example, resultCode FAIL with message x produces "resultCode !=
                            // SUCCESS | [FAIL] x".
                            resultFactory.create(
                                14,
                                format = "resultCode != SUCCESS | [$resultCode] $resultMessage"
                            )
                        }
                    }
                    else -> {
                        // Transport failures carry the result's string form in the message under
                        // code 13.
                        resultFactory.create(
                            13,
                            format = "result not success | $result")
                    }
                }
            )
        }
    }
}
