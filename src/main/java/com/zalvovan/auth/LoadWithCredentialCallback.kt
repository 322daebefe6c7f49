/*
 * Dispatches the outcome of fetching a channel credential's linked state. A failed fetch ends the
 * load. LOAD_NEW_PLAYER runs through the advertising ID lookup, LoadNewPlayerAdvertisingHandler,
 * SignInReceiver and LinkReceiver. LOAD_EXIST_PLAYER calls setChannel with a LinkResultHandler,
 * which LinkAdvertisingHandler later reads. PRESERVE_CURRENT_PLAYER succeeds at once, and every
 * other state fails. All properties are read-only, so each later step reads the request exactly as
 * it was made.
 */
package com.zalvovan.auth

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.util.Utils

/**
 * Continuation for the fetch step of loadWithCredential; it keeps every request argument so later
 * handlers can reach them through this object.
 */
internal class LoadWithCredentialCallback(
    val auth: Auth,
    val apiName: String,
    val listener: Auth.LoadListener,
    val context: Context,
    val gameCode: String,
    val channelCode: Int,
    val channelParams: Map<String, Any>,
    val userID: String,
    val channelKey: String,
    val playerID: String,
    val deviceKey: String,
    val gameToken: String
) : Function3<Result, LinkedState, Player?, Unit> {
    /**
     * The player argument is read only in the LOAD_EXIST_PLAYER branch; the other branches ignore
     * it.
     */
    override fun invoke(fetchResult: Result, linkedState: LinkedState, player: Player?) {
        Log.d(
            "Auth.loadWithCredential",
            "fetchResult: $fetchResult, linkedState: $linkedState, player: $player"
        )

        if (!fetchResult.isSuccess) {
            // A fetch failure with detail code -201 is reported under code 1048579 and detail
            // -2003201, keeping the original message; any other failure is passed on unchanged.
            if (fetchResult.detailCode == -201) {
                // The rebuilt result takes the default domain and HTTP status 0, dropping those of
                // fetchResult.
                fetchResult.run {
                    Result(
                        1048579,
                        -2003201,
                        message
                    )
                }
                    .also { result ->
                        Log.APICallback(apiName, result.toString())
                        Log.d(
                            Auth::class.java.canonicalName,
                            "${apiName}_callback $result"
                        )

                        // Every outcome is delivered by posting to the main looper, so the
                        // listener always runs on the UI thread and never inside this callback.
                        Handler(Looper.getMainLooper())
                            .post(LoadCallbackRunnable1(result, this))
                    }
            } else {
                Log.APICallback(apiName, fetchResult.toString())
                Log.d(
                    Auth::class.java.canonicalName,
                    "${apiName}_callback $fetchResult"
                )

                Handler(Looper.getMainLooper())
                    .post(LoadApiCallbackRunnable(this, fetchResult))
            }

            // A failed fetch ends here, so no linked-state branch runs after an error has already
            // been reported.
            return
        }

        when (linkedState) {
            // The current player's ID and game token are not used on this path; the new player
            // gets its own token from its sign-in.
            LinkedState.LOAD_NEW_PLAYER -> {
                // A new player still needs the advertising ID, so the flow continues in
                // LoadNewPlayerAdvertisingHandler once that lookup returns.
                Utils.getAdvertisingId(
                    context,
                    LoadNewPlayerAdvertisingHandler(this)
                )
            }

            LinkedState.LOAD_EXIST_PLAYER -> {
                // The Android ID is read once here. It is used for setChannel and, through
                // LinkResultHandler, for the later sign-in, so both steps send the same value.
                val androidId: String? = auth.getAndroidID(context)
                // A null player gives an empty player ID, which is still passed to setChannel.
                val playerId = player?.playerID.orEmpty()
                val linkResultHandler = LinkResultHandler(this, playerId, androidId)
                // Two player IDs go out: playerID, the current player of the request, second, and
                // playerId, the owner of the channel account, fifth.
                auth.setChannel(
                    gameCode,
                    playerID,
                    deviceKey,
                    gameToken,
                    playerId,
                    channelCode,
                    channelParams,
                    androidId,
                    linkResultHandler
                )
            }

            // No server call is made here; the success is reported at once, after the API log
            // lines.
            LinkedState.PRESERVE_CURRENT_PLAYER -> {
                // The message is "Success : " plus the state name.
                "Success : ${linkedState.name}"
                    .let { Result(0, it) }
                    .also { result ->
                        Log.APICallback(apiName, result.toString())
                        Log.d(
                            Auth::class.java.canonicalName,
                            "${apiName}_callback $result"
                        )

                        Handler(Looper.getMainLooper())
                            .post(LoadCallbackRunnable2(result, this))
                    }
            }

            else -> {
                // Any state not handled above is reported as a failure with code 1048577 and
                // detail -2003203, naming the state in the message.
                "Unable to load player. : ${linkedState.name}"
                    .let {
                        // The enum leaves LINK_CURRENT_PLAYER and NONE for this branch;
                        // LINK_CURRENT_PLAYER, for instance, gives "Unable to load player. :
                        // LINK_CURRENT_PLAYER".
                        Result(
                            1048577,
                            -2003203,
                            it
                        )
                    }
                    .also { result ->
                        Log.APICallback(apiName, result.toString())
                        Log.d(
                            Auth::class.java.canonicalName,
                            "${apiName}_callback $result"
                        )

                        Handler(Looper.getMainLooper())
                            .post(LoadCallbackRunnable3(result, this))
                    }
            }
        }
    }
}
