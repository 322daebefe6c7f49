/*
 * Turns the push allow server reply into one Result for the owning AllowPushNotificationLambda,
 * posted through PushNotification.handler. The callback, context, allow types, path and code
 * suppliers come from the owner. The player and storage come from the captured push data.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import org.json.JSONException
import org.json.JSONObject

internal class AllowResponseListener(
    private val owner: AllowPushNotificationLambda,
    private val pushData: PushNotification.PushData
) : HttpAsyncTask.HttpAsyncTaskListener {
    override fun onReceive(result: Result, message: String?) {
        if (result.isSuccess) {
            try {
                val json = JSONObject(message)
                // success, errorCode and errorMessage are read with opt getters, so missing keys
                // fall back to false, -1 and an empty string.
                val success = json.optBoolean("success")
                if (success) {
                    // The allow flag is generated and saved only for an accepted reply, and the
                    // callback then receives the original successful Result unchanged.
                    val flag = PushNotification.generateAllowCode(owner.context, pushData.playerID, owner.allowTypes)
                    pushData.pushDM.savePushAllowFlag(flag)
                    PushNotification.handler.post {
                        owner.wrappedListener(result)
                    }
                } else {
                    val errorCode = json.optInt("errorCode", -1)
                    val errorMessage = json.optString("errorMessage", "")
                    PushNotification.handler.post {
                        owner.wrappedListener(
                            Result(
                                1048579,
                                errorCode,
                                "resultCode : $errorCode, resultMessage : $errorMessage (${owner.path.value})"
                            )
                        )
                    }
                }
            } catch (e: JSONException) {
                // Unparseable replies combine the owner's detailCodeBase and serverJsonException;
                // for example, -8902000 plus -201 gives -8902201.
                e.printStackTrace()
                PushNotification.handler.post {
                    owner.wrappedListener(
                        Result(
                            1048579,
                            owner.detailCodeBase.value + owner.serverJsonException.value,
                            "${e.message} (${owner.path.value})"
                        )
                    )
                }
            }
        } else {
            // Failed requests keep the task's detail code; the message adds the HTTP status and
            // the owner's path.
            PushNotification.handler.post {
                owner.wrappedListener(
                    Result(
                        1048580,
                        result.detailCode,
                        "${result.message} : ${result.httpStatusCode} (${owner.path.value})"
                    )
                )
            }
        }
    }
}
