/*
 * Converts a failed non-image request into a Result plus a converted body for the caller's
 * callback, after logging the failure through the owning NetworkHelper. When the error has a
 * non-empty response body, that body is decoded as UTF-8, added to the message and run through the
 * helper's converter. Otherwise the converter gets an empty array, so the callback receives
 * whatever value the converter yields for no bytes.
 */
package com.zalvovan.network

import android.text.TextUtils
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.zalvovan.Result

internal class RequestErrorListener<T> (
    private val helper: NetworkHelper<T>,
    private val listener: ResponseCallback<T?>
) : Response.ErrorListener
{
    /**
     * Called when the request fails; reports the error type, message and response body.
     */
    override fun onErrorResponse(error: VolleyError?)
    {
        if (error != null) {
            val message = StringBuilder()
            message.append(error.javaClass.simpleName)
            if (!TextUtils.isEmpty(error.message)) {
                message.append(" [Error Message] ").append(error.message)
            }

            var statusCode = 0
            // Remains null when there is no network response or its body is empty, and that
            // selects the empty-array branch below.
            var response: String? = null

            val networkResponse = error.networkResponse
            if (networkResponse != null) {
                statusCode = networkResponse.statusCode
                val response1 = networkResponse.data
                if (response1 != null && response1.isNotEmpty()) {
                    response = String(response1, Charsets.UTF_8)
                    message.append(" Response ").append(response)
                }
            }

            helper.logFailure(message.toString())
            // A timeout gives 65540, NoConnectionError and NetworkError give 65539, and any other
            // error type gives 65538.
            val errorCode = when (error) {
                is TimeoutError -> 65540
                is NoConnectionError -> 65539
                is NetworkError -> 65539
                else -> 65538
            }

            if (response == null) {
                listener(Result(errorCode, message.toString(), statusCode), helper.converter(ByteArray(0)))
            } else {
                // The decoded body is re-encoded as UTF-8 by toByteArray. For example, a JSON
                // error body given to CONVERTER_JSON_OBJECT comes back as a parsed JSONObject.
                listener(Result(errorCode, message.toString(), statusCode), helper.converter(response.toByteArray()))
            }
        } else {
            // With a null error, the code is 65539 and the converter gets an empty array.
            helper.logFailure(null)
            listener(Result(65539, "Unknown Error"), helper.converter(ByteArray(0)))
        }
    }
}
