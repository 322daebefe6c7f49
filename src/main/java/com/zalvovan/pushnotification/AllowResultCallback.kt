/*
 * Wraps a result callback so each result is written to the API callback log under the given tag
 * and to the push debug log, then passed on unchanged.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.impl.PushNotificationLogger

private class AllowResultCallback(
    private val tag: String,
    private val callback: (Result) -> Unit
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        Log.APICallback(tag, result.toString())
        PushNotificationLogger.d("setAllowPushNotification callback result : $result")
        callback(result)
    }
}
