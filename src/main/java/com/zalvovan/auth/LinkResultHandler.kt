/*
 * Handles the outcome of the account link step inside loadWithCredential. A failed link is logged
 * and reported to the parent's listener on the main thread, and a detail code of -201 is rewritten
 * to a fixed code pair. A successful link continues through an advertising ID lookup handled by
 * LinkAdvertisingHandler.
 */
package com.zalvovan.auth

import android.os.Handler
import android.os.Looper

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.util.Utils

internal class LinkResultHandler(
    val parent: LoadWithCredentialCallback,
    val playerId: String,
    val androidId: String?
) : Function1<Result, Unit> {
    override fun invoke(linkResult: Result) {
        Log.d(
            "Auth.loadWithCredential",
            "linkResult: $linkResult"
        )

        if (!linkResult.isSuccess) {
            // Keeps the link message but replaces both codes with 1048579 and -2003201.
            if (linkResult.detailCode == -201) {
                val result = Result(
                    1048579,
                    -2003201,
                    linkResult.message
                )

                Log.APICallback(parent.apiName, result.toString())
                Log.d(
                    Auth::class.java.canonicalName,
                    "${parent.apiName}_callback $result"
                )

                // Posting to the main looper makes onLoad run on the UI thread, whatever thread
                // delivered the link result.
                Handler(Looper.getMainLooper())
                    .post(ApiCallbackRunnable { parent.listener.onLoad(result) })
            } else {
                Log.APICallback(parent.apiName, linkResult.toString())
                Log.d(
                    Auth::class.java.canonicalName,
                    "${parent.apiName}_callback $linkResult"
                )

                Handler(Looper.getMainLooper())
                    .post(ApiCallbackRunnable { parent.listener.onLoad(linkResult) })
            }

            return
        }

        // This handler and the successful link result travel with the asynchronous lookup.
        val linkAdvertisingHandler =
            LinkAdvertisingHandler(this, linkResult)
        Utils.getAdvertisingId(parent.context, linkAdvertisingHandler)
    }
}
