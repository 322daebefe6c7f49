/*
 * Opens the customer support consult page for one of five locations, each a nested subclass that
 * fixes a location code from 12001 to 12005. The constructor is private, so only those nested
 * subclasses create instances. onLoadUrl reads consultUrl from the session, fails with code 2 when
 * it is missing, runs the sign-in check, builds the full query URL and then, unless opened from a
 * deep link, runs the do-not-show-today check. A platform log is sent once the activity is ready.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.ChannelManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.LogImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.util.Utils
import org.json.JSONObject
import java.util.Locale

open class CustomerSupport private constructor(location: Int) : LocationContents(location) {

    /**
     * Serializes each channel key that has a non-empty channel ID; e.g. keys a→"x" and b→"" give
     * {"a":"x"}, and a null or empty key set gives {}.
     */
    private fun buildChannelUserId(): String {
        val jsonObject = JSONObject()

        val iterator = (ChannelManager.getInstance().channelKeys ?: emptySet<String>()).iterator()
        while (iterator.hasNext()) {
            val id: String? = iterator.next()
            val channelID: String? = ChannelManager.getInstance().getChannelID(id)
            if (channelID.isNullOrEmpty()) {
                continue
            }

            jsonObject.put(id, channelID)
        }

        return jsonObject.toString()
    }

    private fun sendOpenLog() {
        val hashMap: HashMap<String, Any> = HashMap()

        hashMap["GameCode"] = Configuration.getGameCode()

        // Platform log with codes 102 and 24 that carries the game code as its only field.
        LogImpl.getInstance().sendPlatformLog(102, 24, hashMap)
    }

    override fun onLoadUrl(context: Context): Contents.URLResult {
        val consultUrl: String? = SessionImpl.getInstance()?.getUrl("consultUrl")
        Log.d(TAG, "consultUrl: $consultUrl")

        if (consultUrl.isNullOrEmpty()) {
            return toUrlResult(resultFactory.create(2))
        }

        val checkSignIn : Contents.URLResult? = checkSignIn()
        if (checkSignIn != null) {
            return checkSignIn
        }

        // Unlike Coupon, the do-not-show-today check below receives this fully built URL with all
        // its query parameters, not the bare base URL.
        val url: String = buildConsultUrl(context, consultUrl)
        Log.d(TAG, "url: $url")

        if (!fromDeepLink) {
            val checkPopup: Contents.URLResult? = checkDoNotShowToday(context, url)
            if (checkPopup != null) {
                return checkPopup
            }
        }

        return Contents.URLResult(url, null)
    }

    override fun createGlobal() : Contents.Global = CustomerSupportGlobal

    override fun createDefaultConfig() : WebViewConfig = webViewConfig

    companion object {
        private val TAG: String = CustomerSupport::class.java.name
    }

    /**
     * The floating back button starts enabled as in Coupon, but no stroke color is taken from
     * byGMC2StrokeColor.
     */
    private val webViewConfig: WebViewConfig = WebViewConfig()
            .useFloatingBackButton(true)
            .byGMC2Boolean(
                    "customerSupportFloatingBackButton",
                    DefaultFloatingBackButtonSetter)

    private object DefaultFloatingBackButtonSetter : (WebViewConfig, Boolean) -> Unit {
        override fun invoke(webViewConfig: WebViewConfig, value: Boolean) {
            Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            webViewConfig.useFloatingBackButton(value)
        }
    }

    /**
     * Appends a fixed set of query parameters to the base URL. The player ID is repeated under
     * four names, and the location code is mapped to a name through LOCATION_NAMES. The language
     * falls back to the default locale when the configuration has none.
     */
    private fun buildConsultUrl(context: Context, url: String): String {
        val sessionImpl: SessionImpl = SessionImpl.getInstance()
        val countryCode: String? = sessionImpl.getCountryCode()
        val configurationImpl: ConfigurationImpl = ConfigurationImpl.getInstance()
        var language: String? = configurationImpl.getLanguage()
        if (language.isNullOrEmpty()) {
            language = Locale.getDefault().toString()
        }
        val osVersion: String? = Build.VERSION.RELEASE
        val appVersion: String? = Utils.getAppVersion(context)
        val device: String? = Build.MODEL
        val gameCode: String? = Configuration.getGameCode()
        val store: String? = Configuration.getMarket()
        val sdkVer: String? = Configuration.getSDKVersion()
        val localizedLevel: String? = Configuration.getLocalizedLevel()

        val playerId = SessionImpl.getInstance().getPlayerID()

        val consultUrl = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("urlparam", CustomerSupportGlobal.LOCATION_NAMES[location])
                .appendQueryParameter("gameCode", gameCode)
                .appendQueryParameter("consultType", "SDTY0003")
                .appendQueryParameter("consultUserPinId", playerId)
                .appendQueryParameter("pinId", playerId)
                .appendQueryParameter("nickName", playerId)
                .appendQueryParameter("userId", playerId)
                .appendQueryParameter("partnerCode", "zalvovan")
                .appendQueryParameter("osType", "DVTY0001")
                .appendQueryParameter("osVersion", osVersion)
                .appendQueryParameter("gameVersion", appVersion)
                .appendQueryParameter("lcCountry", countryCode)
                .appendQueryParameter("lcLocale", language)
                .appendQueryParameter("device", device)
                .appendQueryParameter("channelUserId", buildChannelUserId())
                .appendQueryParameter("nickNameOpenFlag", "1")
                .appendQueryParameter("store", store)
                .appendQueryParameter("sdkVer", sdkVer)
                .appendQueryParameter("nmlocalizedlevel", localizedLevel)

        // Each key held by the network extension cache becomes one more query parameter after the
        // fixed ones, and a null key set adds nothing.
        val networkExtensionCache = NetworkExtensionCache.getInstance()
        networkExtensionCache.keySet()?.run {
            forEach {
                consultUrl.appendQueryParameter(it, networkExtensionCache.get(it))
            }
        }

        return consultUrl.build().toString()
    }

    override fun onActivityReady(activity: Activity) {
        sendOpenLog()
    }

    /**
     * Location 12001; each nested class below passes one fixed location code to the private
     * constructor.
     */
    class Home : CustomerSupport(12001)

    class Faq : CustomerSupport(12002)

    class Inquiry : CustomerSupport(12003)

    class Guide : CustomerSupport(12004)

    class InquiryHistory : CustomerSupport(12005)
}
