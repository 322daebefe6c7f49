/*
 * Interprets the server reply to a push update and reports one Result to the listener through
 * PushNotification.handler. Two cases are wrapped as 1048580 with the message, HTTP status and
 * path: a transport failure, unless its code is 65538, and a reply without errorCode. A non-zero
 * errorCode becomes 1048579 and carries the server errorCode and errorMessage. On errorCode zero,
 * push info derived from pushData is saved and the push log is updated before the unchanged result
 * is delivered.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.impl.PushNotificationLog
import org.json.JSONObject

private class PushNotificationUpdateCallback(
    private val listener: (Result) -> Unit,
    private val path: String,
    private val pushData: PushNotification.PushData
) : (Result, JSONObject) -> Unit {
    override operator fun invoke(result: Result, response: JSONObject) {
        // A code of 65538 falls through to response parsing even though the result is not a
        // success.
        if (result.isSuccess.not() && result.code != 65538)
            PushNotification.handler.post {
                listener(
                    Result(
                        1048580, result.detailCode,
                        result.message + " : " + result.httpStatusCode + " (" + path + ")"
                    )
                )
            }
        else {
            Log.d("PushNotification", "$result, $response")

            // A missing errorCode reads as -1, which selects the 1048580 branch below.
            val errorCode = response.optInt("errorCode", -1)
            val errorMessage = response.optString("errorMessage")
            if (errorCode == 0) {
                val pushInfo = PushNotification.makePushInfoWithPushData(pushData)
                // The info is stored through the pushDM held by pushData, on the current thread,
                // before the listener is posted.
                pushData.pushDM.savePushInfo(pushInfo)

                PushNotificationLog.updatePush(pushData.gameCode)
                PushNotification.handler.post{
                    listener(
                        result
                    )
                }
            } else {
                // For example, errorCode 5 with errorMessage "bad" yields Result(1048579, 5,
                // "errorCode : 5, errorMessage : bad (path)").
                PushNotification.handler.post {
                    listener(
                        when (errorCode) {
                            -1 -> Result(
                                1048580, result.detailCode,
                                result.message + " : " + result.httpStatusCode + " (" + path + ")"
                            )
                            else -> Result(
                                1048579, errorCode,
                                "errorCode : $errorCode, errorMessage : $errorMessage ($path)"
                            )
                        }
                    )
                }
            }
        }
    }
}
