/*
 * Turns the HTTP response to a channel-link request into a single Result for the listener, with no
 * state or player attached. Transport failures other than code 65538 become code 1048580.
 * Otherwise the body's errorCode chooses between success, code 1048579 with the transport detail,
 * and code 1048579 with the server's own code and message. Its mapping matches that of
 * LinkResponseHandler.
 */
package com.zalvovan.auth

import com.zalvovan.Result

import org.json.JSONException
import org.json.JSONObject

/**
 * 채널 연동 응답 처리
 *
 * 채널 연동 요청 결과를 처리한다.
 */
class LinkCallback(private val listener: (Result) -> Unit) :
    (Result, JSONObject) -> Unit {
    override fun invoke(result: Result, response: JSONObject) {
        val path: String = "mobileauth/v2/players/{playerID}/channels/{channels}"
        var linkResult: Result
        if (!result.isSuccess && result.code != 65538) {
            linkResult = Result(
                1048580,
                result.detailCode,
                result.message + " : " + result.httpStatusCode + " (" + path + ")"
            )
            listener(linkResult)
            return
        }
        try {
            // parsing JSON
            val errorCode = response.optInt("errorCode")
            when (errorCode) {
                0 -> { // 요청 성공
                    linkResult = Result(0, "Success")
                    listener(linkResult)
                }
                -1 -> {
                    linkResult = Result(
                        1048579,
                        result.detailCode,
                        result.message + " : " + result.httpStatusCode + " (" + path + ")"
                    )
                    listener(linkResult)
                }
                else -> { // 그 외 오류
                    val errorMessage = response.optString("errorMessage")
                    linkResult = Result(
                        1048579,
                        errorCode,
                        "errorCode : $errorCode, errorMessage : $errorMessage ($path)"
                    )
                    listener(linkResult)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // Malformed JSON yields detail code -201, with the exception message and path
            // template.
            linkResult = Result(1048579, -201, e.message + " (" + path + ")")
            listener(linkResult)
        }
    }
}
