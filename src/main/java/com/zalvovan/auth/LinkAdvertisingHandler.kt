/*
 * Continues the existing-player load once the advertising ID lookup returns, possibly with null.
 * It reads the request from linkResultHandler.parent and the player and Android IDs from
 * linkResultHandler, then signs in. The outcome is posted to the main looper, where the listener's
 * onLoad hears it.
 */
package com.zalvovan.auth

import android.os.Handler
import android.os.Looper

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.base.PlatformDetails
import com.zalvovan.util.Utils

/**
 * Last step of loading an existing player: once the server has let this device load the player
 * the channel account belongs to, that player is signed in here and becomes the current one; the
 * link result is reported when the sign-in succeeds.
 */
internal class LinkAdvertisingHandler(
    val linkResultHandler: LinkResultHandler,
    val linkResult: Result
) : Utils.AdvertisingIdCallback {
    override fun onReceived(advertisingId: String?) {
        val callback = linkResultHandler.parent
        callback.auth.signIn(
            callback.gameCode,
            linkResultHandler.playerId,
            callback.deviceKey,
            linkResultHandler.androidId,
            PlatformDetails.getCountryCode(callback.context),
            advertisingId
        ) { result, gameToken, player, cipherKeyList ->
            val loadResult = if (!result.isSuccess) {
                // A -201 failure is rebuilt with the default domain and HTTP status 0, so only its
                // message survives; any other failure passes on unchanged.
                if (result.detailCode == -201) Result(1048579, -2003201, result.message) else result
            } else {
                // The player is saved and the load event sent before the report, so the listener
                // already sees the new current player.
                callback.auth.saveSignedInPlayer(callback.context, gameToken, player, cipherKeyList)
                AuthDataManager.sendSessionEvent(AuthDataManager.SESSION_EVENT_LOAD)
                linkResult
            }
            Log.APICallback(callback.apiName, loadResult.toString())
            Log.d(Auth::class.java.canonicalName, "${callback.apiName}_callback $loadResult")
            Handler(Looper.getMainLooper()).post(ApiCallbackRunnable { callback.listener.onLoad(loadResult) })
        }
    }
}
