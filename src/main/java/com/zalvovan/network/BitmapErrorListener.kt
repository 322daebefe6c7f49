/*
 * Turns a failed image download into a Result for the caller's bitmap callback, after logging the
 * failure through the NetworkHelper that owns the request. The message joins the error class name,
 * any error message and the response body decoded as UTF-8. The callback gets null as its bitmap
 * in both branches.
 */
package com.zalvovan.network

import android.graphics.Bitmap
import android.text.TextUtils
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.zalvovan.Result

internal class BitmapErrorListener(
    private val helper: NetworkHelper<*>,
    private val listener: ResponseCallback<Bitmap?>
) : Response.ErrorListener
{
    /**
     * Called when the request fails; reports the error type, message and response data.
     */
    override fun onErrorResponse(error: VolleyError?)
    {
        if (error != null) {
            val message = StringBuilder()
            message.append(error.javaClass.simpleName)
            if (!TextUtils.isEmpty(error.message)) {
                message.append(" [Error Message] ").append(error.message)
            }

            // Stays 0 when the error carries no network response, and that 0 is then passed into
            // the Result.
            var statusCode = 0
            val networkResponse = error.networkResponse
            if (networkResponse != null) {
                statusCode = networkResponse.statusCode

                val response = networkResponse.data
                if (response != null && response.isNotEmpty()) {
                    message.append(" [Response Data] ")
                    message.append(String(response, Charsets.UTF_8))
                }
            }
            helper.logFailure(message.toString())
            // A TimeoutError gives 65540 and every other error type gives 65539, so this listener
            // uses fewer codes than the general request error listener.
            val errorCode = when (error) {
                is TimeoutError -> 65540
                else -> 65539
            }

            listener(Result(errorCode, message.toString(), statusCode), null)
        } else {
            // With a null error, the failure is logged without a message and reported as 65539
            // with a fixed text and no status code.
            helper.logFailure(null)
            listener(Result(65539, "Unknown Error"), null)
        }
    }
}
