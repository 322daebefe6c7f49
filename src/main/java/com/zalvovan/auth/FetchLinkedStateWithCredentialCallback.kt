/*
 * Receives a link-state lookup outcome, logs it, and posts it to the Android main looper so the
 * public listener is called on the UI thread. A result with detail code -201 is first rewritten to
 * code 1048579 and detail -2001201, keeping its message. All other results pass through unchanged.
 */
package com.zalvovan.auth

import android.os.Handler
import android.os.Looper

import com.zalvovan.Log
import com.zalvovan.Result

/**
 * 채널연동 조회 처리
 *
 * 채널 연동 조회 요청 결과를 처리한다.
 */
internal class FetchLinkedStateWithCredentialCallback(
    private val outer: Auth,
    private val apiName: String,
    val listener: Auth.FetchLinkedStateListener
) :
    (Result, LinkedState, Player?) -> Unit {
    override fun invoke(fetchResult: Result, linkedState: LinkedState, player: Player?) {
        Log.d("Auth.loadWithCredential",
            "fetchResult: $fetchResult, linkedState: $linkedState, player: $player")

        // Example: Result(1048579, -201, "bad json") becomes Result(1048579, -2001201, "bad
        // json").
        val result =  if (fetchResult.detailCode != -201)
        {
            fetchResult
        }
        else
        {
            Result(
                1048579,
                -2001201,
                fetchResult.message
            )
        }

        com.zalvovan.Log.APICallback(apiName, result.toString())
        com.zalvovan.Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")

        // Delivery is asynchronous, so invoke returns before the listener runs.
        if (fetchResult.detailCode != -201) {
            Handler(Looper.getMainLooper()).post(FetchLinkedStateResultRunnable(this, fetchResult, linkedState, player))
        } else {
            Handler(Looper.getMainLooper()).post(FetchLinkedStateErrorRunnable(result, this, linkedState, player))
        }
    }
}
