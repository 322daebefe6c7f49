/*
 * HTTP callback that turns the allow-flags reply into one of four outcomes posted to
 * PushNotification.handler. These are a success runnable with the parsed allow types, an error
 * runnable with errorCode and errorMessage, and an exception runnable for malformed JSON. On
 * transport failure, it calls owner.wrappedListener directly with result code 1048580, the owner's
 * path in the message, and the default allow types.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the reply of the allow-flags request (GET /v1/push/allow) for owner and posts the outcome
 * to PushNotification's handler: the allow types the server holds, or the owner's default allow
 * types with the failure.
 */
internal class AllowPushHttpListener(val owner: Owner) : HttpAsyncTask.HttpAsyncTaskListener {

    /**
     * The request's listener, its path (shown in failure messages) and the allow types reported
     * with a failure.
     */
    class Owner(
        val wrappedListener: (Result, PushNotification.AllowTypes) -> Unit,
        val path: String,
        val defaultAllowTypes: PushNotification.AllowTypes
    )

    override fun onReceive(result: Result, response: String?) {
        if (result.isSuccess) {
            try {
                val json = JSONObject(response)
                // A missing success flag counts as false and goes to the error branch, where an
                // absent errorCode defaults to -1 and an absent errorMessage to empty.
                if (json.optBoolean("success", false)) {
                    // getJSONObject throws when resultData is missing, which lands in the
                    // JSONException branch.
                    val data = json.getJSONObject("resultData")
                    val allowTypes = PushNotification.AllowTypes(
                        PushNotification.parseAllowPushNotification(data, "allowNoticePush"),
                        PushNotification.parseAllowPushNotification(data, "allowGamePush"),
                        PushNotification.parseAllowPushNotification(data, "allowNightNoticePush")
                    )
                    PushNotification.handler.post(AllowPushSuccessRunnable(this, result, allowTypes))
                } else {
                    PushNotification.handler.post(
                        AllowPushErrorRunnable(this, json.optInt("errorCode", -1), json.optString("errorMessage", ""))
                    )
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                PushNotification.handler.post(AllowPushExceptionRunnable(this, e))
            }
        } else {
            PushNotification.handler.post {
                owner.wrappedListener(
                    Result(1048580, result.detailCode, "${result.message} : ${result.httpStatusCode} (${owner.path})"),
                    owner.defaultAllowTypes
                )
            }
        }
    }
}
