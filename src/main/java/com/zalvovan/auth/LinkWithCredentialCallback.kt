/*
 * Turns the outcome of a player fetch into one onLink reply for a link-with-credential request.
 * invoke forwards to handleFetchResult, which checks fetchResult.isSuccess first and linkedState
 * second. Only LINK_CURRENT_PLAYER makes a further call, auth.setChannel, whose own result decides
 * the reply and, on success, records the connected channel and sends a session event. Every path
 * logs the final Result and posts listener.onLink to the main looper. A detail code of -201, from
 * the fetch or from setChannel, is replaced by a fixed error Result that keeps the original
 * message.
 */
package com.zalvovan.auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalvovan.Log
import com.zalvovan.Result

/**
 * All values are captured when the request starts; channelKey and userID are used only to record
 * the connected channel after setChannel succeeds.
 */
internal class LinkWithCredentialCallback(
    private val auth: Auth,
    private val tag: String,
    private val listener: Auth.LinkListener,
    private val context: Context,
    private val gameCode: String,
    private val playerID: String,
    private val deviceKey: String,
    private val gameToken: String,
    private val channelCode: Int,
    private val channelParams: Map<String, Any>,
    private val channelKey: String,
    private val userID: String
) : (Result, LinkedState, Player?) -> Unit {
    /**
     * Lets an instance be passed wherever the three-argument function type is expected; the call
     * just delegates.
     */
    override fun invoke(fetchResult: Result, linkedState: LinkedState, player: Player?) =
        handleFetchResult(fetchResult, linkedState, player)

    fun handleFetchResult(
        fetchResult: Result,
        linkedState: LinkedState,
        player: Player?
    ) {
        Log.d(
            "Auth.loadWithCredential",
            "fetchResult: $fetchResult, linkedState: $linkedState, player: $player"
        )
        // A failed fetch never reaches the linkedState check, so its state is ignored on that
        // path.
        if (fetchResult.isSuccess) {
            when (linkedState) {
                LinkedState.LINK_CURRENT_PLAYER -> {
                    val androidId = auth.getAndroidID(context)

                    // The current player is also the target the channel is linked to; onLink
                    // fires only after this call reports back.
                    auth.setChannel(
                        gameCode,
                        playerID,
                        deviceKey,
                        gameToken,
                        playerID,
                        channelCode,
                        channelParams,
                        androidId
                    ) { result ->
                        if (result.isSuccess) {
                            // Recording the channel and sending the session event both run inside
                            // setChannel's callback, before onLink is posted.
                            AuthDataManager.addConnectedChannelsByAuthServer(
                                context,
                                channelKey,
                                userID
                            )
                            AuthDataManager.sendSessionEvent(4)
                            Log.APICallback(tag, result.toString())
                            Log.d(Auth::class.java.canonicalName, "${tag}_callback $result")
                            // A new main-looper Handler is made for each reply; posting queues
                            // onLink to run later on the main thread, even when this code already
                            // runs there.
                            val handler = Handler(Looper.getMainLooper())
                            handler.post { listener.onLink(result) }
                        } else {
                            // detail code -201 is reported with the SDK's own error codes
                            val linkResult = if (result.detailCode != -201) {
                                result
                            } else {
                                // Example: a failure with detailCode -201 and message m becomes
                                // Result(1048579, -2002201, m); any other failure passes through
                                // unchanged.
                                Result(1048579, -2002201, result.message)
                            }
                            Log.APICallback(tag, linkResult.toString())
                            Log.d(Auth::class.java.canonicalName, "${tag}_callback $linkResult")
                            val handler = Handler(Looper.getMainLooper())
                            handler.post { listener.onLink(linkResult) }
                        }
                    }
                }
                // Preserving the current player is reported as success with code 0 and no
                // setChannel call, with the message "Success : PRESERVE_CURRENT_PLAYER".
                LinkedState.PRESERVE_CURRENT_PLAYER -> {
                    val linkResult = Result(
                        0,
                        "Success : " + linkedState.name
                    )
                    Log.APICallback(tag, linkResult.toString())
                    Log.d(Auth::class.java.canonicalName, "${tag}_callback $linkResult")
                    val handler = Handler(Looper.getMainLooper())
                    handler.post { listener.onLink(linkResult) }
                }
                else -> {
                    // Any other LinkedState value is reported as a link failure whose message
                    // names that state.
                    val errorResult = Result(
                        1048577,
                        -2002203,
                        "Unable to link to current player. : " + linkedState.name
                    )
                    Log.APICallback(tag, errorResult.toString())
                    Log.d(Auth::class.java.canonicalName, "${tag}_callback $errorResult")
                    val handler = Handler(Looper.getMainLooper())
                    handler.post { listener.onLink(errorResult) }
                }
            }
        } else {
            // Same -201 mapping as the setChannel failure branch, so both failure sources report
            // the same code pair.
            if (fetchResult.detailCode != -201) {
                Log.APICallback(tag, fetchResult.toString())
                Log.d(Auth::class.java.canonicalName, "${tag}_callback $fetchResult")
                val handler = Handler(Looper.getMainLooper())
                handler.post { listener.onLink(fetchResult) }
            } else {
                val errorResult = Result(1048579, -2002201, fetchResult.message)
                Log.APICallback(tag, errorResult.toString())
                Log.d(Auth::class.java.canonicalName, "${tag}_callback $errorResult")
                val handler = Handler(Looper.getMainLooper())
                handler.post { listener.onLink(errorResult) }
            }
        }
    }
}
