/*
 * Wraps a Facebook-tagged Logger so that warnings and errors are passed on only while the device
 * has a network connection. When offline, each one shrinks to a debug line that holds just the
 * error code. The private logger checks connectivity through the system ConnectivityManager and
 * builds the default log context from the current session and configuration singletons. The string
 * constants are error codes of the kind w and e take.
 */
package com.zalvovan.facebook

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.logger.Logger
import com.zalvovan.util.Utils

object FacebookLogger {

    const val ERROR_LOGIN = "FACEBOOK_LOGIN_ERROR"
    const val ERROR_GRAPH_RESPONSE = "FACEBOOK_GRAPH_RESPONSE_ERROR"
    const val WARNING_TOKEN_REFRESH = "FACEBOOK_TOKEN_REFRESH_WARNING"
    const val WARNING_JSON_PARSING = "FACEBOOK_JSON_PARSING_WARNING"

    /**
     * Debug and info messages go straight to the logger with no connectivity check.
     */
    @JvmStatic
    fun d(message: String) {
        DefaultLogger.d(message)
    }

    @JvmStatic
    fun i(message: String) {
        DefaultLogger.i(message)
    }

    /**
     * When offline, the message and map are dropped and only the code is logged at debug level,
     * e.g. ERROR_LOGIN gives "[Network disconnection] FACEBOOK_LOGIN_ERROR". When online, a null
     * map picks the Logger overload without a map.
     */
    @JvmStatic
    fun w(message: String, errorCode: String, map: HashMap<String, Any?>? = null) {
        with(DefaultLogger) {
            if (!networkType()) d("[Network disconnection] $errorCode") else if (map == null) w(message, errorCode) else w(message, errorCode, map)
        }
    }

    /**
     * Routes the same way as w, but logs at error level when connected.
     */
    @JvmStatic
    fun e(message: String, errorCode: String, map: HashMap<String, Any?>? = null) {
        with(DefaultLogger) {
            if (!networkType()) d("[Network disconnection] $errorCode") else if (map == null) e(message, errorCode) else e(message, errorCode, map)
        }
    }


    private object BaseLogger : Logger("Facebook", LogContext("Facebook", "4.8.0.1.2")) {
        // Any failure while querying connectivity counts as disconnected.
        @SuppressLint("MissingPermission")
        fun isNetworkConnected(): Boolean {
            val context = ActivityManager.getInstance().applicationContext
            if (context != null)
                try {
                    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).run connectivityManager@{
                        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            val activeNetwork = this.activeNetworkInfo
                            activeNetwork?.isConnected ?: false
                        } else {
                            val capabilities = this.getNetworkCapabilities(this.activeNetwork)
                            val transportList = intArrayOf(
                                    NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_BLUETOOTH, NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_VPN
                            )
                            capabilities?.run {
                                transportList.forEach {
                                    if (this.hasTransport(it)) return true
                                }
                            }
                            false
                        }
                    }
                } catch (e: Exception) {
                }
            return false
        }

        override fun makeDefaultContext(): HashMap<String, Any?> {
            val zone = when (val configZone = ConfigurationImpl.getInstance().zone) {
                "dev" -> "cp-dev"
                "real" -> "prod"
                else -> configZone ?: ""
            }

            LogConst.apply {
                val info = SessionImpl.getInstance()
                val config = ConfigurationImpl.getInstance()
                return hashMapOf(
                        contextKey("playerId") to info.playerID,
                        contextKey("worldId") to info.world,
                        contextKey("region") to info.region,
                        contextKey("zone") to zone,
                        contextKey("language") to config.language,
                        contextKey("joinedCountryCode") to info.joinedCountryCode,
                        contextKey("countryCode") to info.countryCode,
                        contextKey("gameCode") to config.gameCode,
                        contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext))
            }
        }
    }

    /**
     * Every public method above routes through this instance.
     */
    private object DefaultLogger : Logger("Facebook", LogContext("Facebook", "4.8.0.1.2")){
        // Any failure while querying connectivity counts as disconnected.
        @SuppressLint("MissingPermission")
        fun networkType(): Boolean {
            val context = ActivityManager.getInstance().applicationContext
            if (context != null)
                try {
                    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).run connectivityManager@{
                        // Below Android M the check relies on NetworkInfo.isConnected of the
                        // active network, and a null active network counts as not connected.
                        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            val activeNetwork = activeNetworkInfo
                            activeNetwork?.isConnected ?: false
                        } else {
                            // From M on, the active network counts as connected if it has any one
                            // of the five listed transports.
                            val capabilities = getNetworkCapabilities(activeNetwork)
                            val transportList = intArrayOf(
                                    NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_BLUETOOTH, NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_VPN
                            )
                            capabilities?.run {
                                transportList.forEach { lst ->
                                    if (hasTransport(lst)) return true
                                }
                            }
                            // Reached when capabilities are null or none of the transports match.
                            false
                        }
                    }
                } catch (e: Exception) {
                }
            // Reached when the context is null or the connectivity query threw.
            return false
        }

        /**
         * Supplies this logger's default context map from SessionImpl and ConfigurationImpl as
         * they stand at call time.
         */
        override fun makeDefaultContext(): HashMap<String, Any?> {
            // Zone names are mapped for logging: "dev" becomes "cp-dev" and "real" becomes "prod",
            // any other value passes through, and a null zone becomes an empty string.
            val zone = when (val configZone = ConfigurationImpl.getInstance().zone) {
                "dev" -> "cp-dev"
                "real" -> "prod"
                else -> configZone ?: ""
            }

            // The LogConst scope gives access to contextKey, which builds every key in the map.
            // Values are taken as they are, so they may be null, as the map type allows.
            LogConst.apply {
                val info = SessionImpl.getInstance()
                val config = ConfigurationImpl.getInstance()
                return hashMapOf(
                        contextKey("playerId") to info.playerID,
                        contextKey("worldId") to info.world,
                        contextKey("region") to info.region,
                        contextKey("zone") to zone,
                        contextKey("language") to config.language,
                        contextKey("joinedCountryCode") to info.joinedCountryCode,
                        contextKey("countryCode") to info.countryCode,
                        contextKey("gameCode") to config.gameCode,
                        contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext))
            }
        }
    }

}
