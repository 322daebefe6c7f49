/*
 * Sends the user's push allow settings to the push server once a registration ID lookup finishes.
 * It posts one Result through PushNotification.handler on every path it takes. invoke checks the
 * ID, validates the push data built from it, skips the request when every allow type is none, then
 * builds a JSON body and POSTs it. The anonymous listener parses the reply, saves a generated
 * allow flag on success, and turns server or transport failures into error Results. The Lazy
 * parameters are read only when an error Result needs them.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

/**
 * Invoked with a pair: the first element is forwarded into the failure Result, and the second is
 * the registration ID, or null when none was obtained.
 */
internal class AllowPushNotificationHandler(
    private val callback: (Result) -> Unit,
    private val context: Context,
    private val detailCodeBase: Lazy<Int>,
    private val allowTypes: PushNotification.AllowTypes,
    private val path: Lazy<String>,
    private val serverJsonException: Lazy<Int>
) : (Pair<String?, String?>) -> Unit {
    override fun invoke(pair: Pair<String?, String?>) {
        val resultMessage = pair.second
        // With no registration ID, report a GOOGLE_DOMAIN failure and stop before any validation
        // or network work.
        if (resultMessage == null) {
            PushNotification.handler.post {
                callback(Result("GOOGLE_DOMAIN", Result.SERVICE, -1, pair.first))
            }
            return
        }

        val data = PushNotification.makePushData(context, resultMessage)
        // validate returns a code and a message; a non-zero code means the push data is unusable,
        // so no request is sent.
        val (code, message) = PushNotification.validate(data)

        if (code != 0) {
            PushNotification.handler.post {
                // The detail code is the base plus the validation code; for example, a base of
                // -8902000 and a code of 3 give -8901997.
                callback(Result("NETMARBLES_DOMAIN", Result.SERVICE, detailCodeBase.value + code, message))
            }
            return
        }

        // When every allow type is none, report Success without calling the server or saving an
        // allow flag.
        if (PushNotification.isAllNone(allowTypes)) {
            PushNotification.handler.post {
                callback(Result(0, 2, "Success"))
            }
            return
        }

        val requestBody = JSONObject()
        // A JSONException here is only printed; the request still goes out with whatever fields
        // were added before it.
        try {
            requestBody.put("serviceCode", data.gameCode)
            requestBody.put("registrationId", resultMessage)
            requestBody.put("userKey", data.playerID)
            PushNotification.putAllowType(requestBody, "allowNoticePush", allowTypes.notice)
            PushNotification.putAllowType(requestBody, "allowGamePush", allowTypes.game)
            PushNotification.putAllowType(requestBody, "allowNightNoticePush", allowTypes.nightNotice)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val capturedData = data
        // Runs when the HTTP task finishes; every branch posts the callback to
        // PushNotification.handler instead of invoking it directly.
        val listener = object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, response: String?) {
                if (result.isSuccess) {
                    try {
                        // A null response is parsed as an empty string, which org.json rejects, so
                        // it ends in the JSONException branch.
                        val json = JSONObject(response ?: "")
                        // optBoolean yields false when success is missing, so a reply without that
                        // key is handled as a rejection.
                        val success = json.optBoolean("success")
                        if (success) {
                            // The allow flag is saved before the callback is posted, so the stored
                            // flag is already updated when the caller sees success.
                            val flag = PushNotification.generateAllowCode(context, capturedData.playerID, allowTypes)
                            capturedData.pushDM.savePushAllowFlag(flag)
                            PushNotification.handler.post { callback(result) }
                        } else {
                            // A missing errorCode defaults to -1 and a missing errorMessage to an
                            // empty string; both go into the message along with the path.
                            val errorCode = json.optInt("errorCode", -1)
                            val errorMessage = json.optString("errorMessage", "")
                            PushNotification.handler.post {
                                callback(
                                    Result(
                                        1048579,
                                        errorCode,
                                        "resultCode : $errorCode, resultMessage : $errorMessage (${path.value})"
                                    )
                                )
                            }
                        }
                    } catch (e: JSONException) {
                        // An unparseable reply gets the detail code base plus the server JSON
                        // offset; for example, -8902000 plus -201 gives -8902201.
                        e.printStackTrace()
                        PushNotification.handler.post {
                            callback(
                                Result(
                                    1048579,
                                    detailCodeBase.value + serverJsonException.value,
                                    "${e.message} (${path.value})"
                                )
                            )
                        }
                    }
                } else {
                    // On a transport or HTTP failure, keep the task's detail code and append the
                    // HTTP status and path to its message.
                    PushNotification.handler.post {
                        callback(
                            Result(
                                1048580,
                                result.detailCode,
                                "${result.message} : ${result.httpStatusCode} (${path.value})"
                            )
                        )
                    }
                }
            }
        }

        // This check runs after the body and listener are built; a null or empty URL reports 65538
        // and no request is sent.
        val baseUrl = PushNotification.getPushUrl()
        if (baseUrl == null || baseUrl.isEmpty()) {
            PushNotification.handler.post {
                callback(Result(65538, "pushUrl is null or empty"))
            }
            return
        }

        // The endpoint is appended to the configured base URL; the JSON body and listener are
        // handed to the task together.
        val task = HttpAsyncTask("$baseUrl/v1/push/allow", "POST")
        task.addHeader("Content-Type", "application/json")
        task.addHeader("gameToken", capturedData.gameToken)
        task.addHeader("gameVersion", Utils.getAppVersion(context))
        task.execute(requestBody, listener)
    }
}
