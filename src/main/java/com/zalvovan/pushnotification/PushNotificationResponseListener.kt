/*
 * Turns a network result and its JSON response into a single listener call, posted through
 * PushNotification.handler, and tags errors with the request path. Two cases yield code 1048580
 * with the transport message and HTTP status: a failed transport result whose code is not 65538,
 * and a response without errorCode. A non-zero server errorCode yields 1048579 with that errorCode
 * as the detail. Only errorCode zero saves push info built from the request data and updates the
 * push log, then passes the original result through.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.pushnotification.impl.PushNotificationLog
import org.json.JSONObject

private class PushNotificationResponseListener(
    private val listener: (Result) -> Unit,
    private val path: String,
    private val requestContext: PushNotification.PushData
) : (Result, JSONObject) -> Unit {
    override operator fun invoke(result: Result, response: JSONObject) {
        handleResponse(result, response)
    }

    fun handleResponse(result: Result, response: JSONObject) {
        // A failed result whose code is 65538 is not rejected here; its response body is still
        // examined below.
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

            // Defaults to -1, so a response without errorCode is reported like a transport
            // failure.
            val errorCode = response.optInt("errorCode", -1)
            val errorMessage = response.optString("errorMessage")
            if (errorCode == 0) {
                // Saving and logging run on the calling thread, before the listener is posted.
                requestContext.pushDM.savePushInfo(PushNotification.makePushInfoWithPushData(requestContext))
                PushNotificationLog.updatePush(requestContext.gameCode)
                PushNotification.handler.post {
                    listener(result)
                }
            } else {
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
