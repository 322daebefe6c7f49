/*
 * Extends the base logger with the default context for in-app purchase logs and holds the market
 * and error codes that callers use. Each call to makeDefaultContext reads the session and
 * configuration singletons again, renames the zone, and returns a fresh map keyed through
 * LogConst.contextKey.
 */
package net.zalvovan.m.billing.raven.logger

import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.util.Utils
import net.zalvovan.m.billing.raven.refer.IAP

/**
 * The defaults tag entries as GooglePlayIAP and build the context from the IAP version.
 */
open class GooglePlayLogger(
    tag: String = "GooglePlayIAP",
    context: LogContext = LogContext("IAP", IAP.getVersion())
) : com.zalvovan.logger.Logger(tag, context) {

    override fun makeDefaultContext(): HashMap<String, Any?> {

        val cfg = ConfigurationImpl.getInstance()

        // The zone is renamed before logging: "real" becomes "prod" and "dev" becomes "cp-dev";
        // any other value, such as "qa", passes through unchanged.
        var zone = cfg.zone
        if (zone == "real") {
            zone = "prod"
        } else if (zone == "dev") {
            zone = "cp-dev"
        }

        // Every value is read when the map is built, so a session change shows up in the next log.
        return hashMapOf(
            LogConst.contextKey("playerId") to SessionImpl.getInstance().playerID,
            LogConst.contextKey("worldId") to SessionImpl.getInstance().world,
            LogConst.contextKey("region") to SessionImpl.getInstance().region,
            LogConst.contextKey("zone") to zone,
            LogConst.contextKey("language") to ConfigurationImpl.getInstance().language,
            LogConst.contextKey("joinedCountryCode") to SessionImpl.getInstance().joinedCountryCode,
            LogConst.contextKey("countryCode") to SessionImpl.getInstance().countryCode,
            LogConst.contextKey("gameCode") to ConfigurationImpl.getInstance().gameCode,
            LogConst.contextKey("udid") to Utils.getAndroidID(
                ActivityManager.getInstance().applicationContext
            )
        )
    }

    companion object {
        const val MARKET_PARAM = "GGL"
        const val SKU_MARKET_ERROR = "IAP_SKU_MARKET_ERROR"
        const val PURCHASE_MARKET_ERROR = "IAP_PURCHASE_MARKET_ERROR"
        const val PURCHASE_INVALID_PRODUCT_ERROR = "IAP_PURCHASE_INVALID_PRODUCT_ERROR"
        const val REMAIN_MARKET_ERROR = "IAP_REMAIN_MARKET_ERROR"
        const val CONSUME_MARKET_ERROR = "IAP_CONSUME_MARKET_ERROR"
        const val ACKNOWLEDGE_MARKET_ERROR = "IAP_ACKNOWLEDGE_MARKET_ERROR"
    }
}
