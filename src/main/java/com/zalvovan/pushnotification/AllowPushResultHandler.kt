/*
 * Turns the outcome of obtaining a push registration id into a push-allow query against the
 * server. When an id is present and validation passes, it builds push data, sends a GET carrying
 * the service code, registration id and user key, and parses the JSON reply into three allow
 * types. Each branch posts exactly one callback through PushNotification.handler to the same
 * listener. Every failure pairs its Result with the default allow types.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import org.json.JSONException
import org.json.JSONObject

/**
 * Implemented as a function of a pair so it can be handed straight over as a callback; the
 * listener always receives a Result together with allow types.
 */
internal class AllowPushResultHandler(
    private val listener: (result: Result, allowTypes: PushNotification.AllowTypes) -> Unit,
    defaultAllowTypesProvider: Lazy<PushNotification.AllowTypes>,
    private val context: Context,
    defaultErrorCodeProvider: Lazy<Int>,
    pathProvider: Lazy<String>
) : (Pair<String, String?>) -> Unit {

    /**
     * These lazy delegates defer their providers until a failure report or the request path first
     * needs a value.
     */
    private val defaultAllowTypes by defaultAllowTypesProvider
    private val defaultErrorCode by defaultErrorCodeProvider
    private val path by pathProvider

    /**
     * The pair's first element is used only as the error message when the second element, the
     * registration id, is null.
     */
    override fun invoke(it: Pair<String, String?>) {
        it.second?.let { registrationId ->
            val pushData = PushNotification.makePushData(context, registrationId)
            val validateResult = PushNotification.validate(pushData)

            // Validation codes 0 and -3 both go on to the request; any other code is reported as a
            // validation failure.
            if (validateResult.first == 0 || validateResult.first == -3) {
                // A request cannot be built without a push domain, so a null or empty URL is
                // reported instead.
                PushNotification.getPushUrl().let { domain ->
                    if (!domain.isNullOrEmpty()) {
                        val httpAsyncTaskListener = object : HttpAsyncTask.HttpAsyncTaskListener {
                            override fun onReceive(result: Result, receivedData: String) {
                                // A transport-level success still needs the body's success flag,
                                // and a missing flag counts as false.
                                if (result.isSuccess) {
                                    try {
                                        val json = JSONObject(receivedData)
                                        val success = json.optBoolean("success", false)

                                        if (success) {
                                            // getJSONObject throws if resultData is absent, and
                                            // that exception is handled by the JSONException
                                            // branch below.
                                            val data = json.getJSONObject("resultData")
                                            val allowType = PushNotification.AllowTypes(
                                                notice = PushNotification.parseAllowPushNotification(data, "allowNoticePush"),
                                                game = PushNotification.parseAllowPushNotification(data, "allowGamePush"),
                                                nightNotice = PushNotification.parseAllowPushNotification(data, "allowNightNoticePush")
                                            )

                                            // The listener is posted to the shared handler rather
                                            // than called directly from onReceive.
                                            PushNotification.handler.post {
                                                listener(result, allowType)
                                            }
                                        } else {
                                            // Server-side failure: a missing errorCode becomes -1
                                            // and a missing errorMessage becomes an empty string,
                                            // and both are embedded in the message together with
                                            // the path.
                                            val errorCode = json.optInt("errorCode", -1)
                                            val errorMessage = json.optString("errorMessage", "")

                                            PushNotification.handler.post {
                                                listener(Result(
                                                    1048579,
                                                    errorCode,
                                                    "resultCode : $errorCode, resultMessage : $errorMessage ($path)"
                                                ), defaultAllowTypes)
                                            }
                                        }
                                    } catch (e: JSONException) {
                                        // Malformed JSON or a missing resultData ends here with a
                                        // fixed detail code.
                                        e.printStackTrace()
                                        PushNotification.handler.post {
                                            listener(
                                                Result(
                                                    1048579,
                                                    -8903201,
                                                    "${e.message} ($path)"
                                                ), defaultAllowTypes)
                                        }
                                    }
                                } else {
                                    // HTTP failure: the transport's detail code is kept, and the
                                    // message joins the transport message, the HTTP status and the
                                    // path.
                                    PushNotification.handler.post {
                                        listener(
                                            Result(
                                                1048580,
                                                result.detailCode,
                                                result.message + " : " + result.httpStatusCode + " ($path)"
                                            ), defaultAllowTypes
                                        )
                                    }
                                }
                            }
                        }

                        // gameCode is sent as serviceCode and playerID as userKey.
                        val query: MutableMap<String, String> = HashMap()
                        query["serviceCode"] = pushData.gameCode
                        query["registrationId"] = registrationId
                        query["userKey"] = pushData.playerID

                        // The URL is a plain concatenation of domain and path, with no separator
                        // added.
                        val task = HttpAsyncTask("$domain$path", "GET")
                        task.addHeader("Accept", "application/json")
                        task.execute(query, httpAsyncTaskListener)

                    } else {
                        PushNotification.handler.post {
                            listener(
                                Result(
                                    65538,
                                    "pushUrl is null or empty"
                                ), defaultAllowTypes
                            )
                        }
                    }
                }
            } else {
                // Validation failure: the detail code is the default error code offset by the
                // validation code, so a default of -8903000 with code -5 gives -8903005, and the
                // validation message becomes the text.
                PushNotification.handler.post {
                    listener(
                        Result(
                            "NETMARBLES_DOMAIN",
                            Result.SERVICE,
                            defaultErrorCode + validateResult.first,
                            validateResult.second
                        ), defaultAllowTypes
                    )
                }
            }
        } ?: run {
            // No registration id: report the message that came with the pair
            PushNotification.handler.post {
                // Uses a different domain string from the validation branch and a fixed detail
                // code of -1.
                listener(
                    Result(
                        "GOOGLE_DOMAIN",
                        Result.SERVICE,
                        -1,
                        it.first
                    ), defaultAllowTypes
                )
            }
        }
    }
}
