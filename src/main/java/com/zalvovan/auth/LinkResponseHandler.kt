/*
 * Maps the HTTP response to a channel-link request onto one Result for the listener. invoke
 * delegates to handleLinkResponse, which first filters transport failures, then reads errorCode
 * from the body, and reports detail code -201 if parsing throws. The path template appears only
 * inside error messages.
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
class LinkResponseHandler(private val listener: (Result) -> Unit) :
    (Result, JSONObject) -> Unit {
    override fun invoke(result: Result, response: JSONObject) {
        handleLinkResponse(result, response)
    }

    private fun handleLinkResponse(result: Result, response: JSONObject) {
        // Any failure except code 65538 is reported as code 1048580, with the transport detail
        // code, message and HTTP status.
        if (!result.isSuccess && result.code != 65538) {
            val errorResult = Result(
                1048580,
                result.detailCode,
                result.message + " : " + result.httpStatusCode + " (mobileauth/v2/players/{playerID}/channels/{channels})"
            )
            listener(errorResult)
            return
        }

        try {
            // parse JSON
            val errorCode = response.optInt("errorCode")
            when (errorCode) {
                0 -> { // 요청 성공
                    val successResult = Result(0, "Success")
                    listener(successResult)
                }
                -1 -> {
                    val errorResult = Result(
                        1048579,
                        result.detailCode,
                        result.message + " : " + result.httpStatusCode + " (mobileauth/v2/players/{playerID}/channels/{channels})"
                    )
                    listener(errorResult)
                }
                else -> { // 그 외 오류
                    // Example: errorCode 409 with errorMessage "dup" gives Result(1048579, 409,
                    // "errorCode : 409, errorMessage : dup") plus the path template.
                    val errorMessage = response.optString("errorMessage")
                    val errorResult = Result(
                        1048579,
                        errorCode,
                        "errorCode : $errorCode, errorMessage : $errorMessage (mobileauth/v2/players/{playerID}/channels/{channels})"
                    )
                    listener(errorResult)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            val errorResult = Result(
                1048579,
                -201,
                e.message + " (mobileauth/v2/players/{playerID}/channels/{channels})"
            )
            listener(errorResult)
        }
    }
}
