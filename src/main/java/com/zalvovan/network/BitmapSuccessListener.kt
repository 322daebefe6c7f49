/*
 * Reports a finished image download: it logs success with the fixed text "bitmap", then passes the
 * possibly null Bitmap to the callback with code 0.
 */
package com.zalvovan.network

import android.graphics.Bitmap
import com.android.volley.Response
import com.zalvovan.Result

internal class BitmapSuccessListener(
    private val helper: NetworkHelper<*>,
    private val listener: ResponseCallback<Bitmap?>
) : Response.Listener<Bitmap?>
{
    /**
     * Called when a response is received.
     */
    override fun onResponse(response: Bitmap?)
    {
        helper.logSuccess("bitmap")
        listener(Result(0, "Success"), response)
    }
}
