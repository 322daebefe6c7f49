/*
 * Second step of the new-player load, reached through the callback of
 * LoadNewPlayerAdvertisingHandler. It takes the sign-in's game token, player JSON and cipher keys.
 * It then hands setChannel a LinkReceiver that keeps this receiver, so LinkReceiver reaches the
 * same request.
 */
package com.zalvovan.auth

import android.os.Handler
import android.os.Looper

import com.zalvovan.Log
import com.zalvovan.Result

import org.json.JSONArray
import org.json.JSONObject

/**
 * Receives the sign-in of the new player: the player becomes the current one, and the channel
 * account is linked to it (LinkReceiver reports the load). A failed sign-in ends the load.
 */
internal class SignInReceiver(
    val parent: LoadNewPlayerAdvertisingHandler
) : (Result, String, JSONObject, JSONArray?) -> Unit {
    override fun invoke(result: Result, gameToken: String, player: JSONObject, cipherKeyList: JSONArray?) {
        val callback = parent.callback
        Log.d("Auth.loadWithCredential", "signInResult: $result")
        if (!result.isSuccess) {
            // The same -201 remapping as the other steps: code 1048579, detail -2003201.
            val loadResult = if (result.detailCode == -201) Result(1048579, -2003201, result.message) else result
            Log.APICallback(callback.apiName, loadResult.toString())
            Log.d(Auth::class.java.canonicalName, "${callback.apiName}_callback $loadResult")
            Handler(Looper.getMainLooper()).post(SignInCallbackRunnable1(loadResult, this))
            return
        }

        // optString returns an empty string when the player JSON has no playerId.
        val playerID = player.optString("playerId")
        // The new player is saved before setChannel, so it is the current player while its account
        // is linked.
        callback.auth.saveSignedInPlayer(callback.context, gameToken, player, cipherKeyList)
        // The new player's ID fills both player arguments, and the token is the one this sign-in
        // returned, not the request's gameToken.
        callback.auth.setChannel(
            callback.gameCode,
            playerID,
            callback.deviceKey,
            gameToken,
            playerID,
            callback.channelCode,
            callback.channelParams,
            callback.auth.getAndroidID(callback.context),
            LinkReceiver(this)
        )
    }
}
