package com.zalvovan.pushnotification

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.pushnotification.impl.PushNotificationLogger
import org.json.JSONException
import org.json.JSONObject

internal object PushNotification {
    val handler by lazy { Handler(Looper.getMainLooper()) }

    // Writes ON as true and OFF as false; any other type leaves the key unset
    val putAllowType: (JSONObject, String, AllowType) -> Unit = { params, key, allowType ->
        when (allowType) {
            AllowType.ON -> params.put(key, true)
            AllowType.OFF -> params.put(key, false)
            else -> {}
        }
    }

    fun getAllowPushNotification(context: Context, listener: (Result, AllowTypes) -> Unit) {
        val apiName = "PushNotification.getAllowPushNotification"
        val wrappedListener = { result: Result, allowTypes: AllowTypes ->
            Log.APICallback(apiName, result.toString())
            PushNotificationLogger.d("getAllowPushNotification callback result : $result, allowTypes : $allowTypes")
            listener(result, allowTypes)
        }
        // Failure callbacks share this one default instance, in which all three types are
        // NO_CHANGE.
        val defaultAllowTypes by lazy { AllowTypes() }
        val detailCodeBase by lazy { -8903000 }
        val path by lazy { "/v1/push/allow" }

        // Every failure path and the success path hand the listener to the main thread through
        // handler, so callers always get the callback on the main looper, whatever thread the
        // token task or HTTP task finishes on.
        getFirebaseInstanceIdToken {
            val token = it.second
            if (token == null) {
                handler.post {
                    val message = it.first
                    wrappedListener(Result("GOOGLE_DOMAIN", 1048578, -1, message), defaultAllowTypes)
                }
                return@getFirebaseInstanceIdToken
            }

            val pushData = makePushData(context, token)
            val validate = validate(pushData)
            // Validation codes other than 0 and -3 stop the request
            if (validate.first != 0 && validate.first != -3) {
                handler.post {
                    wrappedListener(
                        Result("NETMARBLES_DOMAIN", 1048578, detailCodeBase + validate.first, validate.second),
                        defaultAllowTypes
                    )
                }
                return@getFirebaseInstanceIdToken
            }

            val pushUrl = this.pushUrl
            if (pushUrl.isNullOrEmpty()) {
                handler.post {
                    wrappedListener(Result(65538, "pushUrl is null or empty"), defaultAllowTypes)
                }
                return@getFirebaseInstanceIdToken
            }

            val httpAsyncTaskListener = HttpAsyncTask.HttpAsyncTaskListener { result, response ->
                if (result.isSuccess) {
                    try {
                        val jsonResponse = JSONObject(response)
                        // A response without "success", or one that doesn't parse as a boolean,
                        // counts as failure and takes the errorCode/errorMessage branch.
                        val isSuccess = jsonResponse.optBoolean("success", false)
                        if (isSuccess) {
                            // getJSONObject throws if resultData is missing, and the catch below
                            // turns that into a 1048580 result with the exception message.
                            val resultData = jsonResponse.getJSONObject("resultData")
                            val allowTypes = AllowTypes(
                                parseAllowPushNotification(resultData, "allowNoticePush"),
                                parseAllowPushNotification(resultData, "allowGamePush"),
                                parseAllowPushNotification(resultData, "allowNightNoticePush")
                            )
                            handler.post { wrappedListener(result, allowTypes) }
                        } else {
                            // If the server leaves out errorCode it is reported as -1, and a
                            // missing errorMessage is reported as an empty string.
                            val errorCode = jsonResponse.optInt("errorCode", -1)
                            val errorMessage = jsonResponse.optString("errorMessage", "")
                            handler.post {
                                wrappedListener(Result(1048580, errorCode, errorMessage), defaultAllowTypes)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        handler.post {
                            wrappedListener(Result(1048580, e.message), defaultAllowTypes)
                        }
                    }
                } else {
                    // The message puts the HTTP status and the request path together, e.g.
                    // "message : 500 (/v1/push/allow)".
                    handler.post {
                        wrappedListener(
                            Result(
                                1048580,
                                result.detailCode,
                                "${result.message} : ${result.httpStatusCode} ($path)"
                            ),
                            defaultAllowTypes
                        )
                    }
                }
            }

            val params = mapOf(
                "serviceCode" to pushData.gameCode,
                "registrationId" to token,
                "userKey" to pushData.playerID
            )
            // The path here has to match the path used in the transport-failure message above.
            val httpAsyncTask = HttpAsyncTask(pushUrl + "/v1/push/allow", "GET")
            httpAsyncTask.addHeader("Accept", "application/json")
            httpAsyncTask.execute(params, httpAsyncTaskListener)
        }
    }

    fun registerForRemoteNotification(
        context: Context,
        gameCode: String,
        playerId: String,
        resultCallback: ((Result) -> Unit)?
    ) {
        val apiName = "PushNotification.registerForRemoteNotification"
        val wrappedListener: ((Result) -> Unit)? = resultCallback?.let { callback ->
            { it: Result ->
                Log.APICallback(apiName, it.toString())
                PushNotificationLogger.d("registerForRemoteNotification callback result : $it")
                callback(it)
            }
        }

        getFirebaseInstanceIdToken {
            val token = it.second
            if (token == null) {
                handler.post {
                    wrappedListener?.invoke(Result("GOOGLE_DOMAIN", 1048578, -1, it.first))
                }
                return@getFirebaseInstanceIdToken
            }
            // The token is saved before sending, so it is stored even when sending the
            // registration ID fails.
            getPushDM(context).saveRegistrationId(token)
            // Without a caller callback an empty lambda is passed, so sendRegistrationId always
            // gets a listener.
            sendRegistrationId(context, token, gameCode, playerId, wrappedListener ?: {})
        }
    }

    // Reports the token as (errorMessage, token); token is null on failure
    private fun getFirebaseInstanceIdToken(listener: (Pair<String, String?>) -> Unit) {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                PushNotificationLogger.e("getInstanceId failed  : ${task.exception}", "PUSH_GET_TOKEN_ERROR")
                // A failed task with no exception message reports an empty string as the error
                // message.
                listener(Pair(task.exception?.message ?: "", null))
                return@OnCompleteListener
            }
            val token = task.result?.token
            if (token == null) {
                val message = "token is null"
                PushNotificationLogger.e(message, "PUSH_GET_TOKEN_ERROR")
                listener(Pair(message, null))
            } else {
                PushNotificationLogger.d("token : $token")
                // On success the message is empty, and callers tell success from failure by
                // checking whether the token is null.
                listener(Pair("", token))
            }
        })
    }

    /**
     * The fields are mutable and default to NO_CHANGE, so a partly filled instance leaves the
     * unset settings unchanged.
     */
    data class AllowTypes(
        var allowNoticePush: AllowType = AllowType.NO_CHANGE,
        var allowGamePush: AllowType = AllowType.NO_CHANGE,
        var allowNightNoticePush: AllowType = AllowType.NO_CHANGE
    )
}
