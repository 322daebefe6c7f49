/*
 * Serves as the default push-notification logger and hands out one BasePushNotificationLogger per
 * tag, cached in a synchronized Hashtable so that repeated tag() calls reuse the same instance.
 */
package com.zalvovan.pushnotification.impl

import java.util.Hashtable

internal object PushNotificationLogger : BasePushNotificationLogger() {

    const val ERROR_CODE_GET_TOKEN_ERROR = "PUSH_GET_TOKEN_ERROR"

    private val loggersByTag = Hashtable<String, BasePushNotificationLogger>()

    fun tag(tag: String): BasePushNotificationLogger {

        var result = loggersByTag[tag]

        if (result == null) {
            result = BasePushNotificationLogger(tag)

            loggersByTag[tag] = result
        }

        return result
    }
}
