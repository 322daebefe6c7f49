/*
 * Handles a successful non-image request. It logs the body text through the helper, which also
 * records the elapsed time, then encodes the String as UTF-8 bytes for the helper's converter and
 * reports code 0.
 */
package com.zalvovan.network

import com.android.volley.Response
import com.zalvovan.Result

internal class RequestResponseListener<T> (
    private val helper: NetworkHelper<T>,
    private val listener: ResponseCallback<T?>
) : Response.Listener<String>
{
    override fun onResponse(response: String)
    {
        helper.logSuccess(response)
        listener(
            Result(0, "Success"),
            helper.converter(response.toByteArray())
        )
    }
}
