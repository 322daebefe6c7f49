/*
 * Opens the coupon events page in the web view. onLoadUrl reads couponUrl from the session and
 * fails with code 2 when it is absent, then runs the sign-in check and, unless opened from a deep
 * link, the do-not-show-today check, returning the first non-null result. Only after both checks
 * pass does it write session and device cookies and append coupon/events to the origin path. An
 * open log is sent once the activity is ready.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.util.CookieHelper
import com.zalvovan.util.Utils
import java.util.Locale

class Coupon() : Contents() {
    private fun sendOpenLog() {
        val hashMap: HashMap<String, Any> = HashMap()

        hashMap["GameCode"] = Configuration.getGameCode()

        // Platform log with fixed codes 102 and 6 that carries only the game code.
        LogImpl.getInstance().sendPlatformLog(102, 6, hashMap)
    }

    override fun onLoadUrl(context: Context): URLResult {
        // A null session instance is handled the same way as a missing coupon URL.
        val sessionImpl: SessionImpl? = SessionImpl.getInstance()
        val origin: String? = sessionImpl?.getUrl("couponUrl")
        if (origin.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(2))
        }

        val checkLogin : URLResult? = checkSignIn()
        if (checkLogin != null) {
            return checkLogin
        }

        if (!fromDeepLink) {
            val checkPopup: URLResult? = checkDoNotShowToday(context, origin)
            if (checkPopup != null) {
                return checkPopup
            }
        }

        // Session set cookie
        setCookies(context, origin)

        return URLResult(
                Uri.parse(origin)
                        .buildUpon()
                        .appendPath("coupon")
                        .appendPath("events")
                        .build()
                        .toString(),
                null)
    }

    override fun createGlobal() : Contents.Global = CouponGlobal

    override fun createDefaultConfig() : WebViewConfig = webViewConfig

    companion object {
        private val TAG: String = Coupon::class.java.name
    }

    /**
     * The floating back button starts on; the setter registered for couponFloatingBackButton can
     * change it when invoked.
     */
    private val webViewConfig: WebViewConfig = WebViewConfig()
            .byGMC2StrokeColor()
            .useFloatingBackButton(true)
            .byGMC2Boolean(
                    "couponFloatingBackButton",
                    DefaultFloatingBackButtonSetter)
    private object DefaultFloatingBackButtonSetter : (WebViewConfig, Boolean) -> Unit {
        override fun invoke(webViewConfig: WebViewConfig, value: Boolean) {
            Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            webViewConfig.useFloatingBackButton(value)
        }
    }

    /**
     * Collects market, game, player, SDK, time zone, locale and region values into one cookie map.
     * Null values are still put in as entries, and channelingCode is always 100. The coupon origin
     * is sent as reference and the SDK version as couponVersion.
     */
    private fun setCookies(context: Context, couponUrl: String) {
        val session: SessionImpl = SessionImpl.getInstance()
        val market: String? = Configuration.getMarket()
        val gameCode: String? = Configuration.getGameCode()
        val gameToken: String? = session.getGameToken()
        val playerId: String? = session.getPlayerID()
        val sdkVer: String? = Configuration.getSDKVersion()
        val timeZone: String? = Utils.getTimeZone()
        val lang: String = Locale.getDefault().toString()
        val region: String? = session.getRegion()

        CookieHelper.setZalvovanCookies(context, hashMapOf(
                Pair("marketType", market),
                Pair("gameCode", gameCode),
                Pair("gameToken", gameToken),
                Pair("channelingCode", "100"),
                Pair("userId", playerId),
                Pair("reference", couponUrl),
                Pair("couponVersion", sdkVer),
                Pair("timeZone", timeZone),
                Pair("NS_Lang", lang),
                Pair("NS_Region", region),
        ))
    }

    override fun onActivityReady(activity: Activity) {
        sendOpenLog()
    }
}
