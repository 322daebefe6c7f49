/*
 * Performs the same push allow flow as AllowPushNotificationHandler: ID check, validation,
 * all-none shortcut, JSON body and POST. The difference is that it hands the reply to an
 * AllowResponseListener, which reads this object's fields. Every early exit posts its Result
 * through PushNotification.handler.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor values are public properties because AllowResponseListener reads the listener,
 * context, allow types, path and code suppliers back through its owner reference.
 */
internal class AllowPushNotificationLambda(
    val wrappedListener: (Result) -> Unit,
    val context: Context,
    val detailCodeBase: Lazy<Int>,
    val allowTypes: PushNotification.AllowTypes,
    val path: Lazy<String>,
    val serverJsonException: Lazy<Int>
) : (Pair<String?, String?>) -> Unit {
    override fun invoke(pair: Pair<String?, String?>) {
        val registrationId = pair.second
        if (registrationId == null) {
            PushNotification.handler.post {
                wrappedListener(Result("GOOGLE_DOMAIN", Result.SERVICE, -1, pair.first))
            }
            return
        }

        val pushData = PushNotification.makePushData(context, registrationId)
        val (code, message) = PushNotification.validate(pushData)

        if (code != 0) {
            PushNotification.handler.post {
                wrappedListener(
                    Result(
                        "NETMARBLES_DOMAIN",
                        Result.SERVICE,
                        detailCodeBase.value + code,
                        message
                    )
                )
            }
            return
        }

        // All-none allow types short-circuit to Success, so no request is made and no allow flag
        // is saved.
        if (PushNotification.isAllNone(allowTypes)) {
            PushNotification.handler.post {
                wrappedListener(Result(0, 2, "Success"))
            }
            return
        }

        // Put failures are printed and ignored, leaving a body with only the fields added so far.
        val requestBody = JSONObject()
        try {
            requestBody.put("serviceCode", pushData.gameCode)
            requestBody.put("registrationId", registrationId)
            requestBody.put("userKey", pushData.playerID)
            PushNotification.putAllowType(requestBody, "allowNoticePush", allowTypes.notice)
            PushNotification.putAllowType(requestBody, "allowGamePush", allowTypes.game)
            PushNotification.putAllowType(requestBody, "allowNightNoticePush", allowTypes.nightNotice)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The listener keeps pushData so it can save the allow flag for this player once the
        // server accepts.
        val listener = AllowResponseListener(this, pushData)

        // The URL is checked only after the body and listener exist; a null or empty URL posts
        // 65538 and stops.
        val baseUrl = PushNotification.getPushUrl()
        if (baseUrl == null || baseUrl.isEmpty()) {
            PushNotification.handler.post {
                wrappedListener(Result(65538, "pushUrl is null or empty"))
            }
            return
        }

        val task = HttpAsyncTask("$baseUrl/v1/push/allow", "POST")
        task.addHeader("Content-Type", "application/json")
        task.addHeader("gameToken", pushData.gameToken)
        task.addHeader("gameVersion", Utils.getAppVersion(context))
        task.execute(requestBody, listener)
    }
}
