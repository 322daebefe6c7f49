/*
 * Converts the HTTP response to a login request into a Result plus the access token, player object
 * and optional cipher key list for the callback. Failures always pass an empty token, a fresh
 * empty JSONObject and a null key list, so the callback can tell outcomes apart from the Result
 * alone. The path given at construction is appended to error messages.
 */
package com.zalvovan.auth

import com.zalvovan.Result

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 로그인 응답 처리
 *
 * 로그인 요청 결과를 처리한다.
 */
class LoginResponseHandler(
    private val path: String,
    private val callback: (Result, String, JSONObject, JSONArray?) -> Unit
) : (Result, JSONObject?) -> Unit {
    /**
     * Entry point used as a (Result, JSONObject?) callback; a missing body reads as an empty one.
     * The callback fires exactly once per response.
     */
    override fun invoke(result: Result, jsonObject: JSONObject?) {
        handleLoginResponse(result, jsonObject ?: JSONObject())
    }

    private fun handleLoginResponse(result: Result, jsonObject: JSONObject) {
        var authResult: Result
        // Transport failures other than code 65538 become code 1048580, carrying the original
        // detail code and HTTP status.
        if (!result.isSuccess && result.code != 65538) {
            authResult = Result(
                1048580,
                result.detailCode,
                result.message + " : " + result.httpStatusCode + " (" + path + ")"
            )
            callback(authResult, "", JSONObject(), null)
        } else {
            try {
                // The default -1 sends a body without errorCode to the -1 branch instead of
                // reading it as success.
                val errorCode = jsonObject.optInt("errorCode", -1)
                when (errorCode) {
                    0 -> { // 요청 성공
                        // getJSONObject and getString throw JSONException if resultData, player or
                        // accessToken is absent, and the catch reports that as detail -201; a
                        // missing cipherKeyList is simply null.
                        val resultDataObj = jsonObject.getJSONObject("resultData")
                        val accountObj = resultDataObj.getJSONObject("player")
                        val token = resultDataObj.getString("accessToken")
                        val cipherKeyList = resultDataObj.optJSONArray("cipherKeyList")

                        authResult = Result(0, "Success")
                        // Example: errorCode 0 with resultData holding a player object and
                        // accessToken "t" calls back with Result(0, "Success"), "t", that player
                        // object and null.
                        callback(authResult, token, accountObj, cipherKeyList)
                    }
                    403 -> {
                        val errorCause = jsonObject.optString("errorCause")
                        // For 403, the server's errorCause becomes the whole message, with detail
                        // -206 under code 1048577.
                        authResult = Result(1048577, -206, errorCause)
                        callback(authResult, "", JSONObject(), null)
                    }
                    410 -> {
                        val errorMessage = jsonObject.optString("errorMessage")
                        // For 410, the result has code 1048577 and detail -205, and the message
                        // includes the server's errorMessage.
                        authResult = Result(
                            1048577,
                            -205,
                            "errorCode : $errorCode, errorMessage : $errorMessage ($path)"
                        )
                        callback(authResult, "", JSONObject(), null)
                    }
                    -1 -> { // 응답에 errorCode가 없는 경우
                        authResult = Result(
                            1048579,
                            result.detailCode,
                            result.message + " : " + result.httpStatusCode + " (" + path + ")"
                        )
                        callback(authResult, "", JSONObject(), null)
                    }
                    else -> { // 그 외 오류
                        val errorMessage = jsonObject.optString("errorMessage")
                        authResult = Result(
                            1048579,
                            errorCode,
                            "resultCode : $errorCode, errorMessage : $errorMessage ($path)"
                        )
                        callback(authResult, "", JSONObject(), null)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                authResult = Result(1048579, -201, e.message + " (" + path + ")")
                callback(authResult, "", JSONObject(), null)
            }
        }
    }
}
