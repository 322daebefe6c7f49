/*
 * Turns the transport result and JSON body of a sign-in request into exactly one listener call. A
 * success, or a failure with code 65538, is sorted by the body's errorCode: 0 extracts the player,
 * token and cipher keys, while 403, 410, a missing code and any other code each map to their own
 * Result. Other failures are wrapped without reading the body. Every failure passes an empty
 * token, a new empty JSONObject and null keys, so the listener gets a non-null token and player
 * either way.
 */
package com.zalvovan.auth

import com.zalvovan.Result

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class SignInResultHandler(
    private val path: String,
    private val listener: (result: Result, gameToken: String, player: JSONObject, cipherKeyList: JSONArray?) -> Unit
) : Function2<Result, JSONObject, Unit> {
    override fun invoke(result: Result, jsonObject: JSONObject) {
        // A failed request with code 65538 still carries a body worth parsing
        if (result.isSuccess || result.code == 65538) {
            try {
                // optInt gives -1 when errorCode is absent or cannot be read as a number, so -1
                // also covers a body without the field.
                when (val resultCode = jsonObject.optInt("errorCode", -1)) {
                    -1 -> {
                        // Example: message "Timeout", status 500 and path "/signin" give "Timeout
                        // : 500 (/signin)", with the original detail code kept.
                        listOf(
                            result.message,
                            " : ${result.httpStatusCode} ($path)"
                        )
                            .joinToString("")
                            .let {
                                Result(
                                    1048579,
                                    result.detailCode,
                                    it
                                )
                            }
                            .let { listener(it, "", JSONObject(), null) }
                    }

                    0 -> {
                        // getJSONObject and getString throw JSONException when resultData, player
                        // or accessToken is missing, which the catch below turns into a -201
                        // result; cipherKeyList is optional and comes through as null.
                        val resultDataJsonObject = jsonObject.getJSONObject("resultData")
                        val player = resultDataJsonObject.getJSONObject("player")
                        val gameToken = resultDataJsonObject.getString("accessToken")
                        val cipherKeyList = resultDataJsonObject.optJSONArray("cipherKeyList")

                        val successMessage = "Success"

                        successMessage
                            .let { Result(0, it) }
                            .let { listener(it, gameToken, player, cipherKeyList) }
                    }

                    403 -> {
                        // optString yields an empty string when errorCause is absent.
                        val errorCause = jsonObject.optString("errorCause")
                        val result = Result(
                            1048577,
                            -206,
                            errorCause
                        )

                        listener(result, "", JSONObject(), null)
                    }

                    410 -> {
                        val errorMessage = jsonObject.optString("errorMessage")

                        // Example: errorMessage "gone" and path "/signin" give "errorCode : 410,
                        // errorMessage : gone (/signin)".
                        listOf(
                            "errorCode : $resultCode",
                            "errorMessage : $errorMessage ($path)"
                        )
                            .joinToString(", ")
                            .let {
                                Result(
                                    1048577,
                                    -205,
                                    it
                                )
                            }
                            .let { listener(it, "", JSONObject(), null) }
                    }

                    else -> {
                        val errorMessage = jsonObject.optString("errorMessage")

                        // The body's own errorCode becomes the detail code of the result.
                        listOf(
                            "resultCode : $resultCode",
                            "errorMessage : $errorMessage ($path)"
                        )
                            .joinToString(", ")
                            .let {
                                Result(
                                    1048579,
                                    resultCode,
                                    it
                                )
                            }
                            .let { listener(it, "", JSONObject(), null) }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()

                // A null exception message becomes the text "null" here.
                listOf(
                    e.message.toString(),
                    "($path)"
                )
                    .joinToString(" ")
                    .let {
                        Result(
                            1048579,
                            -201,
                            it
                        )
                    }
                    .let { listener(it, "", JSONObject(), null) }
            }
        } else {
            val message = listOf(
                result.message,
                " : ${result.httpStatusCode} ($path)"
            )
                .joinToString("")

            // The detail code from the transport result is kept, and only the code becomes
            // 1048580.
            val result = Result(
                1048580,
                result.detailCode,
                message
            )

            listener(result, "", JSONObject(), null)
        }
    }
}
