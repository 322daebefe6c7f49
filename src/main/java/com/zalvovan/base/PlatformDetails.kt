/*
 * Keeps a process-wide copy of server-provided constants, together with geo details (city, country
 * code, client IP), in a private SharedPreferences file. initialize first picks a gateway URL from
 * the SDK type and zone. It then loads the cached constants for the serviceCode/zone/version
 * combination and asks the network layer for fresh data, sending the stored checksum. If a
 * non-empty cache exists, onGet fires at once and the network answer goes to onRefreshed;
 * otherwise the network answer goes to onGet. A successful response updates the preferences, the
 * cookies and the in-memory constants that get and set use.
 */
package com.zalvovan.base

import android.content.Context
import android.content.SharedPreferences
import com.zalvovan.Configuration.SDKType
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.util.CookieHelper
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

object PlatformDetails {
    /**
     * serviceCode and localeCode depend only on sdkType: NChina gives "nchina"/"zh_cn" and every
     * other type gives "netmarbles"/"ko_kr". Being body properties, they are not part of the data
     * class equals or copy.
     */
    data class Configuration(val gameCode: String, val zone: String, val version: String, val sdkType: SDKType) {
        val serviceCode: String
        val localeCode: String

        init {
            serviceCode = when (sdkType) {
                SDKType.NChina -> "nchina"
                else -> "netmarbles"
            }

            localeCode = when (sdkType) {
                SDKType.NChina -> "zh_cn"
                else -> "ko_kr"
            }
        }
    }

    /**
     * Stays null until initialize, onlyLoadConstant, set or a fetch that returns constants fills
     * it, so get returns null before then.
     */
    private var gmc2Constants: JSONObject? = null

    /**
     * Outer key is the lowercased SDK type name and inner key the lowercased zone, both read by
     * resolveGateWayUrl.
     */
    private val gateWayUrlTable = mapOf(
        "default" to mapOf(
            "real" to "https://apis.zalvovan.com",
            "dev" to "https://dev-apis.zalvovan.com",
            "alpha" to "https://alpha-apis.zalvovan.com"
        ),
        "nchina" to mapOf(
            "real" to "https://apis.galaxymx.com",
            "dev" to "https://dev-apis.galaxymx.com",
            "alpha" to "https://alpha-apis.zalvovan.com"
        )
    )
    /**
     * Holds this default until initialize resolves it, so getGateWayUrl called earlier returns it.
     */
    private var gateWayUrl = "https://apis.zalvovan.com"

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("ZalvovanS.Auth", Context.MODE_PRIVATE)
    }

    private fun setClientIP(context: Context, clientIp: String) {
        getPreferences(context).edit().putString("ZalvovanS.ClientIP", clientIp).apply()
    }

    /**
     * An incoming "A1" is stored only when no non-blank country code is saved yet. Any other value
     * always overwrites the saved one.
     */
    internal fun saveCountryCode(context: Context, countryCode: String) {
        if (countryCode == "A1") {
            val currentCountryCode = getCountryCode(context)
            if (currentCountryCode != null && currentCountryCode.isNotBlank()) {
                Log.d("PlatformDetails", "countryCode is A1. keep $currentCountryCode")
                return
            }
        }
        getPreferences(context).edit().putString("ZalvovanS.CountryCode", countryCode).apply()
    }

    /**
     * When constants are loaded, a missing key yields an empty string from optString, not null.
     */
    fun get(key: String): String? {
        return gmc2Constants?.optString(key)
    }

    fun getCity(context: Context): String? {
        return getPreferences(context).getString("ZalvovanS.City", null)
    }

    fun getClientIP(context: Context): String? {
        return getPreferences(context).getString("ZalvovanS.ClientIP", null)
    }

    fun getCountryCode(context: Context): String? {
        return getPreferences(context).getString("ZalvovanS.CountryCode", null)
    }

    fun getGateWayUrl(): String {
        return gateWayUrl
    }

    /**
     * The gateway must be resolved before getConstants runs, because the request reads gateWayUrl.
     */
    fun initialize(context: Context, configuration: Configuration, listener: InitializeListener) {
        resolveGateWayUrl(configuration.sdkType, configuration.zone)

        val loadedConstants = loadConstants(context, configuration)
        // An empty stored object is treated like no cache, so the caller waits for the network
        // answer on onGet.
        if (loadedConstants != null && loadedConstants.length() > 0) {   // 저장된 ZalvovanS constants가 존재하면
            Log.d("PlatformDetails", "Already ZalvovanS constants saved. return success")

            gmc2Constants = loadedConstants
            listener.onGet(Result(0, "Success"))

            // 계속 요청한다.
            getConstants(context, configuration, listener::onRefreshed)
        } else {
            getConstants(context, configuration, listener::onGet)
        }
    }

    /**
     * Reads only the disk cache and does not resolve the gateway or contact the network. It does
     * nothing if constants are already in memory, or if the stored copy is missing, empty or
     * unparseable.
     */
    fun onlyLoadConstant(context: Context, configuration: Configuration) {
        if (gmc2Constants == null) {
            loadConstants(context, configuration)?.let {
                if (it.length() > 0) {
                    gmc2Constants = it
                }
            }
        }
    }

    fun saveConstants(context: Context, configuration: Configuration, constants: JSONObject) {
        // The key joins serviceCode, zone and version, e.g.
        // "ZalvovanS.Constantsnetmarblesreal1.0", so each combination keeps its own cache; the
        // checksum keys follow the same pattern so the two stay paired.
        getPreferences(context).edit().putString("ZalvovanS.Constants${configuration.serviceCode}${configuration.zone}${configuration.version}", constants.toString()).apply()
    }

    /**
     * Creates an empty object on first use. Values live only in memory and are lost when a later
     * fetch replaces gmc2Constants with new server constants.
     */
    fun set(key: String, value: String) {
        gmc2Constants ?: kotlin.run { gmc2Constants = JSONObject() }
        gmc2Constants?.put(key, value)
    }

    internal fun setGateWayUrlForTest(gateWayUrl: String) {
        PlatformDetails.gateWayUrl = gateWayUrl
    }

    private fun setCity(context: Context, city: String) {
        getPreferences(context).edit().putString("ZalvovanS.City", city).apply()
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON.
     */
    private fun loadConstants(context: Context, configuration: Configuration): JSONObject? {
        return getPreferences(context)
                .getString("ZalvovanS.Constants${configuration.serviceCode}${configuration.zone}${configuration.version}", null)?.let {
                    try {
                        JSONObject(it)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        null
                    }
                }
    }

    /**
     * Example: sdkType NChina with zone "Dev" looks up "nchina" then "dev". A type name or zone
     * absent from the table falls back to the default URL.
     */
    private fun resolveGateWayUrl(type: SDKType, zone: String) {
        val typeKey = type.toString().toLowerCase(Locale.ENGLISH)
        val zoneKey = zone.toLowerCase(Locale.ENGLISH)

        gateWayUrl = gateWayUrlTable[typeKey]?.let {
            val url = it[zoneKey]
            url ?: "https://apis.zalvovan.com"
        } ?: "https://apis.zalvovan.com"

    }

    /**
     * The stored checksum, possibly null, goes with the request so the server can compare it with
     * its own version.
     */
    private fun getConstants(context: Context, configuration: Configuration, action: (Result) -> Unit) {
        val checksum = getChecksum(context, configuration)

        GMC2Network.getConstants(gateWayUrl, configuration, checksum) { result, errorCode, errorMessage, resultData ->
            if (!result.isSuccess) {
                // With code 65538 and a nonzero server errorCode, the callback carries the server
                // code and message. Otherwise it carries the transport code, detailCode, message
                // and HTTP status.
                val callbackResult = if (result.code == 65538 && errorCode != 0) {
                    Result(65538, errorCode, "errorCode : $errorCode, errorMessage : $errorMessage")
                } else {
                    Result(result.code, result.detailCode, "${result.message} : ${result.httpStatusCode}")
                }
                action(callbackResult)
            } else {
                // A success with empty data is reported as a failure with codes 1048577/-100101,
                // and nothing is stored.
                if (resultData.length() == 0) {
                    val gmc2Result = Result(1048577, -100101, "GMC2 Data is null.")
                    action(gmc2Result)
                } else {
                    resultData.optJSONObject("geoIp")?.let {
                        it.optString("isoCity")?.let { isoCity ->
                            Log.v("PlatformDetails", "isoCity : $isoCity")
                            setCity(context, isoCity)
                        }
                    }

                    // The null fallback makes this skip only when the key is absent. The country
                    // code is saved first, then set as a cookie on three domains, each with and
                    // without a leading dot.
                    resultData.optString("geolocation", null)?.let { countryCode ->
                        Log.v("PlatformDetails", "countryCode : $countryCode")
                        saveCountryCode(context, countryCode)

                        // 국가코드를 쿠키에도 저장한다.
                        CookieHelper.setCookie(context, ".zalvovan.net", "countryCode", countryCode)
                        CookieHelper.setCookie(context, "zalvovan.net", "countryCode", countryCode)

                        // .zalvovan.com, zalvovan.com 두곳에도 추가 설정한다.
                        CookieHelper.setCookie(context, ".zalvovan.com", "countryCode", countryCode)
                        CookieHelper.setCookie(context, "zalvovan.com", "countryCode", countryCode)

                        // .zalvovan.com.cn, zalvovan.com.cn 두곳에도 추가 설정한다.
                        CookieHelper.setCookie(context, ".zalvovan.com.cn", "countryCode", countryCode)
                        CookieHelper.setCookie(context, "zalvovan.com.cn", "countryCode", countryCode)
                    }

                    resultData.optString("clientIp", null)?.let { clientIp ->
                        setClientIP(context, clientIp)
                    }

                    // The new checksum is saved whenever present, even when the constants
                    // themselves are not replaced below.
                    resultData.optString("checksum", null)?.let { newChecksum ->
                        setChecksum(context, configuration, newChecksum)
                    }

                    // With errorCode 10002 the cached constants are left as they are. Otherwise a
                    // returned "constants" object replaces both the stored and the in-memory copy.
                    // Either way, action receives the original success result.
                    if (errorCode == 10002) {
                        Log.d("PlatformDetails", "ZalvovanS constants is equals.")
                    } else {
                        resultData.optJSONObject("constants")?.let { constants ->
                            saveConstants(context, configuration, constants)

                            PlatformDetails.gmc2Constants = constants
                        }
                    }

                    action(result)
                }
            }
        }
    }

    /**
     * The key uses the same serviceCode/zone/version suffix as the constants key, so each cached
     * set keeps its own checksum.
     */
    private fun setChecksum(context: Context, configuration: Configuration, checksum: String) {
        getPreferences(context).edit().putString("ZalvovanS.Checksum${configuration.serviceCode}${configuration.zone}${configuration.version}", checksum).apply()
    }

    private fun getChecksum(context: Context, configuration: Configuration): String? {
        return getPreferences(context).getString("ZalvovanS.Checksum${configuration.serviceCode}${configuration.zone}${configuration.version}", null)
    }

    /**
     * With a cache, onGet is called before the request is sent and onRefreshed receives the later
     * network result. Without one, only onGet is used.
     */
    interface InitializeListener {
        fun onGet(result: Result)
        fun onRefreshed(result: Result)
    }
}
