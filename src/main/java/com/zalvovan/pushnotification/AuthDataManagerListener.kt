/*
 * Re-registers for remote push notifications when authentication data changes. A change to
 * gameToken wins over any other key: it may log a new-version event, then re-registers when
 * checkRegisterPush permits it. A worldID change re-registers as well, passing "D" and the
 * previous world id whenever the new value is missing or not a String. Without an application
 * context it does nothing.
 */
package com.zalvovan.pushnotification

import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.impl.PushNotificationLogger

internal object AuthDataManagerListener : (Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit {

    override fun invoke(keys: Set<String>, changedMap: Map<String, Any?>, previousMap: Map<String, Any?>) {
        // Because gameToken is tested first, a change set containing both keys skips the worldID
        // handling.
        if (keys.contains("gameToken")) {
            PushNotificationLogger.d("GAME_TOKEN Changed")

            ActivityManager.getInstance().getApplicationContext()?.let { context ->
                if (PushNotification.isNewVersion(context)) {
                    ConfigurationImpl.getInstance().getGameCode()?.let { gameCode ->
                        PushNotificationLog.sendNewVersion("PushNotification", "4.8.1.0.3", gameCode)
                    }
                }

                // The version log is sent before this check, so it is sent even when registration
                // is then skipped.
                if (PushNotification.checkRegisterPush(context)) {
                    PushNotification.registerForRemoteNotificationInternal(context)
                }
            }
        } else if (keys.contains("worldID")) {
            PushNotificationLogger.d("WORLD_ID Changed")

            ActivityManager.getInstance().getApplicationContext()?.let { context ->
                if (PushNotification.checkRegisterPush(context)) {
                    (changedMap["worldID"] as? String)?.let {
                        PushNotificationLogger.d("WORLD CHANGED")
                        PushNotification.registerForRemoteNotificationInternal(context)
                    } ?: run {
                        PushNotificationLogger.d("WORLD REMOVED")
                        // Re-register against the world that was removed
                        (previousMap["worldID"] as? String)?.let {
                            PushNotification.registerForRemoteNotificationInternal(context, "D", it)
                        }
                    }
                }
            }
        }
    }
}
