/*
 * Builds the default context attached to push-notification log entries, extending Logger with a
 * fixed LogContext and an optional tag. Each call to makeDefaultContext reads the current session,
 * configuration and device values anew, so entries reflect state at logging time rather than when
 * the logger was created.
 */
package com.zalvovan.pushnotification.impl

import com.zalvovan.Configuration
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.logger.LogConst
import com.zalvovan.logger.LogContext
import com.zalvovan.logger.Logger
import com.zalvovan.util.Utils

internal open class BasePushNotificationLogger(tag: String? = null) : Logger(tag, LogContext("PushNotification", "4.8.1.0.3")) {

    override fun makeDefaultContext(): HashMap<String, Any?> {
        // Zone names are normalised case-insensitively before logging: "DEV" becomes "cp-dev",
        // "Real" becomes "prod", and any other value passes through unchanged.
        var zone = Configuration.getZone()

        if (zone.equals("dev", true))
            zone = "cp-dev"
        else if (zone.equals("real", true))
            zone = "prod"

        return hashMapOf<String, Any?>(
            LogConst.contextKey("playerId") to SessionImpl.getInstance().playerID,
            LogConst.contextKey("worldId") to SessionImpl.getInstance().world,
            LogConst.contextKey("region") to SessionImpl.getInstance().region,
            LogConst.contextKey("zone") to zone,
            LogConst.contextKey("language") to ConfigurationImpl.getInstance().language,
            LogConst.contextKey("joinedCountryCode") to SessionImpl.getInstance().joinedCountryCode,
            LogConst.contextKey("countryCode") to SessionImpl.getInstance().countryCode,
            LogConst.contextKey("gameCode") to ConfigurationImpl.getInstance().gameCode,
            LogConst.contextKey("udid") to Utils.getAndroidID(ActivityManager.getInstance().applicationContext)
        )
    }
}
