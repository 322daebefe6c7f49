/*
 * Re-registers for remote notifications when the "language" key changes and checkRegisterPush
 * allows it; all other keys are ignored, and the old and new values are never read.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.pushnotification.impl.PushNotificationLogger

internal object GameDetailsListener : (Context, String, String?, String?) -> Unit {

    override fun invoke(context: Context, key: String, oldValue: String?, newValue: String?) {
        when (key) {
            "language" -> {
                PushNotificationLogger.d("LANGUAGE CHANGED")
                if (PushNotification.checkRegisterPush(context)) {
                    PushNotification.registerForRemoteNotificationInternal(context)
                }
            }
            else -> {}
        }
    }
}
