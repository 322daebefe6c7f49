/*
 * Last callback of the new-player load; it gets the outcome of the setChannel call that
 * SignInReceiver made. It reaches the request through signInReceiver.parent.callback and answers
 * on the main looper, so the listener runs only after this call returns.
 */
package com.zalvovan.auth

import android.os.Handler
import android.os.Looper

import com.zalvovan.Log
import com.zalvovan.Result

/**
 * Receives the link of the channel account to the newly loaded player and reports the load: on
 * success the account is recorded among the player's connected channels.
 */
internal class LinkReceiver(
    val signInReceiver: SignInReceiver
) : (Result) -> Unit {
    override fun invoke(linkResult: Result) {
        val callback = signInReceiver.parent.callback
        Log.d("Auth.loadWithCredential", "linkResult: $linkResult")
        if (!linkResult.isSuccess) {
            // A -201 failure becomes code 1048579, detail -2003201 with the same message, losing
            // its domain and HTTP status; any other failure is reported as it came.
            val loadResult = if (linkResult.detailCode == -201) Result(1048579, -2003201, linkResult.message) else linkResult
            Log.APICallback(callback.apiName, loadResult.toString())
            Log.d(Auth::class.java.canonicalName, "${callback.apiName}_callback $loadResult")
            Handler(Looper.getMainLooper()).post(LinkApiCallbackRunnable2(this, loadResult))
            return
        }

        AuthDataManager.addConnectedChannelsByAuthServer(callback.context, callback.channelKey, callback.userID)
        AuthDataManager.sendSessionEvent(AuthDataManager.SESSION_EVENT_LOAD)
        // The message reads "Success : LOAD_NEW_PLAYER"; the channel is recorded and the event
        // sent before this report.
        val result = Result(0, "Success : ${LinkedState.LOAD_NEW_PLAYER.name}")
        Log.APICallback(callback.apiName, result.toString())
        Log.d(Auth::class.java.canonicalName, "${callback.apiName}_callback $result")
        Handler(Looper.getMainLooper()).post(LinkCallbackRunnable1(result, this))
    }
}
