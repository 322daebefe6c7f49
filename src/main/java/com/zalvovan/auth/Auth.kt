/*
 * Validates a channel credential and the stored session, then works out how that channel account
 * relates to the current player. Fetch, link and load each run the same checks in the same order:
 * credential fields first, then game code, player ID, device key and game token. They report the
 * first failure to their listener on the main thread. When every check passes, all three hand a
 * callback object to fetchLinkedState. fetchLinkedState first tries the locally cached connected
 * channels and only then asks the gateway, mapping its errorCode to a LinkedState.
 * saveSignedInPlayer writes the values that getCurrentPlayer and the cached-channel lookup later
 * read back through AuthDataManager.
 */
package com.zalvovan.auth

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionNetwork
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * <H2>Player 인증 및 채널 연동 관련 API를 모아 놓은 클래스.</H2>
 */
class Auth {

    /**
     * 주어진 인자에 해당하는  [Player]의 채널 연동정보를 조회한다.
     *
     * @param context  Android [Context]. Cannot be null.
     * @param credential Channel Credential. Cannot be null.
     * @param listener Callback for fetch
     * [FetchLinkedStateListener].
     */
    fun fetchLinkedStateWithCredential(context: Context, credential: Credential, listener: FetchLinkedStateListener) {
        // apiName tags every log line and callback produced by this call, so each public method
        // keeps its own name here.
        val apiName = "Auth.fetchLinkedStateWithCredential"
        logApiCalled(apiName, "Parameters\ncontext : $context\ncredential : $credential\nlistener : $listener")
        val channelCode = credential.channelCode
        // Only the first failing check is reported, through listener.onFetch with LinkedState.NONE
        // and no player, and the method returns before any network work. Credential problems use
        // -20011xx codes and session problems use -20010xx codes; for example, a valid channel
        // code and key with a blank userID gives -2001103.
        if (channelCode < 0) {
            val result = Result(Result.SERVICE, -2001101, "credential.channelCode must be greater than or equal to 0.")
            apiCallback(apiName, result) {
                listener.onFetch(result, LinkedState.NONE, null)
            }
            return
        }

        val channelKey = credential.channelKey
        // isBlank rejects whitespace-only keys as well as empty ones.
        if (channelKey.isBlank()) {
            val result = Result(Result.SERVICE, -2001102, "credential.channelKey is null or empty.")
            apiCallback(apiName, result) {
                listener.onFetch(result, LinkedState.NONE, null)
            }
            return
        }

        val userID = credential.userID
        if (userID.isBlank()) {
            val result = Result(Result.SERVICE, -2001103, "credential.userID is null or empty.")
            apiCallback(apiName, result) {
                listener.onFetch(result, LinkedState.NONE, null)
            }
            return
        }

        // The game code comes from Configuration rather than AuthDataManager; its error message
        // points the caller to createSession.
        val gameCode = Configuration.getGameCode()
        if (gameCode.isNullOrBlank()) {
            val result = Result(Result.SERVICE, -2001004, "gameCode is null or empty. try again after createSession.")
            apiCallback(apiName, result) {
                listener.onFetch(result, LinkedState.NONE, null)
            }
            return
        }
        val playerID = AuthDataManager.getPlayerID(context)
        if (playerID.isNullOrBlank()) {
            val result = Result(Result.SERVICE, -2001001, "playerID is null or empty. try again after createSession.")
            apiCallback(apiName, result) {
                listener.onFetch(result, LinkedState.NONE, null)
            }
            return
        }
        // Only the presence of the device key matters here; its value is not passed on to
        // fetchLinkedState.
        val deviceKey = AuthDataManager.getDeviceKey(context)
        if (deviceKey.isNullOrBlank()) {
            val result = Result(Result.SERVICE, -2001002, "deviceKey is null or empty. try again after signIn.")
            apiCallback(apiName, result) {
                listener.onFetch(result, LinkedState.NONE, null)
            }
            return
        }
        val gameToken = AuthDataManager.getGameToken(context)
        if (gameToken.isNullOrBlank()) {
            val result = Result(Result.SERVICE, -2001003, "gameToken is null or empty. try again after signIn.")
            apiCallback(apiName, result) {
                listener.onFetch(result, LinkedState.NONE, null)
            }
            return
        }

        // fetchLinkedState takes a (Result, LinkedState, Player?) function, so this callback
        // object must be invocable with that shape; it carries this instance, apiName and
        // listener.
        fetchLinkedState(context, gameCode, playerID, gameToken, channelCode, channelKey, userID,
            FetchLinkedStateWithCredentialCallback(this, apiName, listener))
    }

    /**
     * Gets the currently signed-in [Player].
     *
     * @param context Android [Context]. Cannot be null.
     *
     * @return the currently signed-in [Player].
     */
    fun getCurrentPlayer(context: Context): Player? {
        val apiName = "Auth.getCurrentPlayer"
        logApiCalled(apiName, "Parameters\ncontext : $context")

        // Built straight from AuthDataManager without validation or network access. Any field may
        // be null, for example before a session exists, but a Player object is still returned
        // every time.
        val currentPlayer = Player(
            AuthDataManager.getPlayerID(context),
            AuthDataManager.getGameToken(context),
            AuthDataManager.getRegion(context),
            AuthDataManager.getJoinedCountryCode(context),
            AuthDataManager.getConnectedChannelsByAuthServer(context)
        )

        logApiReturn(apiName, currentPlayer.toString())
        return currentPlayer

    }

    /**
     * 현재 로그인되어 있는 [Player]에 주어진 인자의 Channel Credential를 연결한다.
     *
     * @param context Android [Context]. Cannot be null.
     * @param credential Channel Credential. Cannot be null.
     * @param listener Callback for [LinkListener].
     */
    fun linkWithCredential(context: Context, credential: Credential, listener: LinkListener) {
        val apiName = "Auth.linkWithCredential"
        logApiCalled(apiName, "Parameters\ncontext : $context\ncredential : $credential\nlistener : $listener")

        // Uses the same check order as fetch, with -20021xx codes for credential fields and
        // -20020xx codes for session values; the listener receives only the Result.
        val channelCode = credential.channelCode
        if (channelCode < 0) {
            val result = Result(Result.SERVICE, -2002101, "credential.channelCode must be greater than or equal to 0.")
            apiCallback(apiName, result) {
                listener.onLink(result)
            }
            return
        }

        val channelKey = credential.channelKey
        if (channelKey.isBlank()) {
            val result = Result(Result.SERVICE, -2002102, "credential.channelKey is null or empty.")
            apiCallback(apiName, result) {
                listener.onLink(result)
            }
            return
        }

        val userID = credential.userID
        if (userID.isBlank()) {
            val result = Result(Result.SERVICE, -2002103, "credential.userID is null or empty.")
            apiCallback(apiName, result) {
                listener.onLink(result)
            }
            return
        }

        // Auth parameters are captured before the session checks and handed to the callback;
        // setChannel accepts a map of this type and converts each value with toString.
        val channelParams = credential.authParams.toMap()

        val gameCode = Configuration.getGameCode()
        if (gameCode.isNullOrBlank()) {
            val result = Result(Result.SERVICE, -2002004, "gameCode is null or empty. try again after createSession.")
            apiCallback(apiName, result) {
                listener.onLink(result)
            }
            return
        }
        val playerID = AuthDataManager.getPlayerID(context)
        if (playerID.isNullOrBlank()) {
            val result = Result(Result.SERVICE, -2002001, "playerID is null or empty. try again after createSession.")
            apiCallback(apiName, result) {
                listener.onLink(result)
            }
            return
        }
        // Unlike fetch, the link flow keeps the device key and passes it on to its callback.
        val deviceKey = AuthDataManager.getDeviceKey(context)
        if (deviceKey.isNullOrBlank()) {
            val result = Result(Result.SERVICE, -2002002, "deviceKey is null or empty. try again after signIn.")
            apiCallback(apiName, result) {
                listener.onLink(result)
            }
            return
        }
        val gameToken = AuthDataManager.getGameToken(context)
        if (gameToken.isNullOrBlank()) {
            val result = Result(Result.SERVICE, -2002003, "gameToken is null or empty. try again after signIn.")
            apiCallback(apiName, result) {
                listener.onLink(result)
            }
            return
        }

        // fetchLinkedState passes back only Result, LinkedState and Player, so every session value
        // a later step needs travels inside LinkWithCredentialCallback.
        fetchLinkedState(context, gameCode, playerID, gameToken, channelCode, channelKey, userID,
            LinkWithCredentialCallback(this, apiName, listener, context, gameCode, playerID, deviceKey, gameToken, channelCode, channelParams, channelKey, userID))
    }

    /**
     * 주어진 인자로 [Player]를 변경 시도
     *
     * @param context Android [Context]. Cannot be null.
     * @param credential Channel Credential. Cannot be null.
     * @param listener Callback for [LoadListener].
     */
    fun loadWithCredential(context: Context, credential: Credential, listener: LoadListener) {
        val apiName = "Auth.loadWithCredential"
        logApiCalled(apiName, "Parameters\ncontext : $context\ncredential : $credential\nlistener : $listener")

        // Load mirrors link, with -20031xx codes for credential fields and -20030xx codes for
        // session values, reported through listener.onLoad.
        val channelCode = credential.channelCode
        if (channelCode < 0) {
            val result = Result(Result.SERVICE, -2003101, "credential.channelCode must be greater than or equal to 0.")
            apiCallback(apiName, result) {
                listener.onLoad(result)
            }
            return
        }

        val channelKey = credential.channelKey
        if (channelKey.isBlank()) {
            val result = Result(Result.SERVICE, -2003102, "credential.channelKey is null or empty.")
            apiCallback(apiName, result) {
                listener.onLoad(result)
            }
            return
        }

        val userID = credential.userID
        if (userID.isBlank()) {
            val result = Result(Result.SERVICE, -2003103, "credential.userID is null or empty.")
            apiCallback(apiName, result) {
                listener.onLoad(result)
            }
            return
        }

        val channelParams = credential.authParams.toMap()

        val gameCode = Configuration.getGameCode()
        if (gameCode.isNullOrBlank()) {
            val result = Result(Result.SERVICE, -2003004, "gameCode is null or empty. try again after createSession.")
            apiCallback(apiName, result) {
                listener.onLoad(result)
            }
            return
        }
        val playerID = AuthDataManager.getPlayerID(context)
        if (playerID.isNullOrBlank()) {
            val result = Result(Result.SERVICE, -2003001, "playerID is null or empty. try again after createSession.")
            apiCallback(apiName, result) {
                listener.onLoad(result)
            }
            return
        }
        val deviceKey = AuthDataManager.getDeviceKey(context)
        if (deviceKey.isNullOrBlank()) {
            val result = Result(Result.SERVICE, -2003002, "deviceKey is null or empty. try again after signIn.")
            apiCallback(apiName, result) {
                listener.onLoad(result)
            }
            return
        }
        val gameToken = AuthDataManager.getGameToken(context)
        if (gameToken.isNullOrBlank()) {
            val result = Result(Result.SERVICE, -2003003, "gameToken is null or empty. try again after signIn.")
            apiCallback(apiName, result) {
                listener.onLoad(result)
            }
            return
        }

        // The constructor argument order differs from LinkWithCredentialCallback (channelParams,
        // userID, channelKey, then playerID), so any change here must follow that class's
        // parameter list.
        fetchLinkedState(context, gameCode, playerID, gameToken, channelCode, channelKey, userID,
            LoadWithCredentialCallback(this, apiName, listener, context, gameCode, channelCode, channelParams, userID, channelKey, playerID, deviceKey, gameToken))
    }

    /**
     * Auth 관련 API 별 콜백 함수 호출 시, 사용되는 콜백 인터페이스 정리
     */

    interface FetchLinkedStateListener {

        /**
         * 채널 연동 상태 조회 결과 콜백
         *
         * @param result client 에러와 server 에러 정보를 전달하기 위한 클래스.
         * @param linkedState 채널 연동 상태. 알 수 없을 경우 [LinkedState]에 NONE으로 처리
         * @param player [Player]
         */
        fun onFetch(result: Result, linkedState: LinkedState, player: Player?)
    }

    /**
     * Link and load listeners receive only a Result; neither gets a LinkedState or a Player.
     */
    interface LinkListener {
        /**
         * 채널 연결 API를 시도한 결과로, 발생한 [Result] 반환
         * @param result client 에러와 server 에러 정보를 전달하기 위한 클래스.
         */
        fun onLink(result: Result)
    }

    interface LoadListener {
        /**
         * 채널 계정 변경(LOAD)을 시도한 결과로 발생한 [Result] 반환
         * @param result client 에러와 server 에러 정보를 전달하기 위한 클래스.
         */
        fun onLoad(result: Result)
    }

    @SuppressLint("HardwareIds")
    internal fun getAndroidID(context: Context): String? {
        // Reads ANDROID_ID through the application context, so an Activity context passed in is
        // not retained by this call; the result can be null.
        return Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Reads the resultData object of a channel lookup response. getString throws JSONException
     * when playerId or gameRegion is missing, and fetchLinkedState catches it. A missing
     * joinedCountryCode becomes "", so {"resultData":{"playerId":"A","gameRegion":"B"}} yields
     * ("A", "B", "").
     */
    internal fun parseResultData(player: JSONObject): Triple<String, String?, String?> {
        val resultData = player.getJSONObject("resultData")

        return Triple(
            resultData.getString("playerId"),
            resultData.getString("gameRegion"),
            resultData.optString("joinedCountryCode", "")
        )
    }

    // Collects every non-empty "...Key" entry of the player except deviceKey.
    internal fun makeConnectedChannelsFromPlayer(player: JSONObject): Map<String, String> {
        val channelKeys = HashMap<String, String>()
        player.keys().forEach {
            // The match is a case-sensitive substring test: a field named "xKey" is kept,
            // "deviceKey" is skipped and "playerId" never matches.
            if (!it.isNullOrBlank() && it.contains("Key") && it != "deviceKey") {
                val channelCode = player.getString(it)
                // Whitespace-only values are dropped too. The resulting map is keyed by JSON field
                // name, which is what getConnectedChannel later looks up with
                // credential.channelKey.
                if (!channelCode.isNullOrBlank()) {
                    try {
                        channelKeys[it] = channelCode
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return channelKeys
    }

    /**
     * Makes a player that signed in through Auth the current one: its ID, token, region, joined
     * country, connected channels and cipher keys.
     */
    internal fun saveSignedInPlayer(context: Context, gameToken: String, player: JSONObject, cipherKeyList: JSONArray?) {
        // All five session values are written in one set call. optString turns missing fields into
        // "" rather than null, so a stored empty player ID later fails the isNullOrBlank checks
        // above.
        AuthDataManager.set(
            context,
            mapOf(
                AuthDataManager.KEY_PLAYER_ID to player.optString("playerId"),
                AuthDataManager.KEY_GAME_TOKEN to gameToken,
                AuthDataManager.KEY_REGION to player.optString("gameRegion"),
                AuthDataManager.KEY_JOINED_COUNTRY_CODE to player.optString("joinedCountryCode"),
                AuthDataManager.KEY_CONNECTED_CHANNELS_BY_AUTH_SERVER to makeConnectedChannelsFromPlayer(player)
            )
        )
        // Cipher keys are stored separately and may be null.
        AuthDataManager.setCipherKeyList(context, cipherKeyList)
    }

    private fun logApiCalled(apiName: String, message: String) {
        // Each call is logged twice: once to the API trace log and once as a debug line tagged
        // with Auth's canonical class name.
        Log.APICalled(apiName, message)
        Log.d(Auth::class.java.canonicalName, "$apiName $message")
    }

    private fun logApiReturn(apiName: String, message: String) {
        Log.APIReturn(apiName, message)
        // The debug line here carries only the message, without apiName.
        Log.d(Auth::class.java.canonicalName, message)
    }

    private fun apiCallback(apiName: String, result: Result, callback: () -> Unit) {
        Log.APICallback(apiName, result.toString())
        Log.d(Auth::class.java.canonicalName, "${apiName}_callback $result")
        // The callback is always posted to the main looper and never run inline, so even a
        // validation failure reaches the listener after the public method has returned. Logging
        // happens before the post.
        Handler(Looper.getMainLooper()).post(ApiCallbackRunnable(callback))
    }

    private fun getConnectedChannel(context: Context, channelKey: String): String? {
        val connectedChannels = AuthDataManager.getConnectedChannelsByAuthServer(context)
        // Returns the cached user ID for this channel key, or null when no map is stored or the
        // key is absent.
        return if (connectedChannels != null && connectedChannels.containsKey(channelKey)) {
            connectedChannels[channelKey]
        } else
            null
    }

    private fun fetchLinkedState(context: Context, gameCode: String, playerID: String, gameToken: String, channelCode: Int, channelKey: String, userID: String, callback: (Result, LinkedState, Player?) -> Unit) {
        val connectedChannel = getConnectedChannel(context, channelKey)

        // Region and country are read once up front and reused by every branch that returns the
        // current player.
        val region = AuthDataManager.getRegion(context)
        val joinedCountryCode = AuthDataManager.getJoinedCountryCode(context)


        // Local shortcut: when the cache already maps this channel key to the same user ID, the
        // callback runs directly with PRESERVE_CURRENT_PLAYER and no request is sent.
        if (connectedChannel != null && connectedChannel == userID) {
            callback(Result(0, "Success"), LinkedState.PRESERVE_CURRENT_PLAYER,
                Player(
                    playerID,
                    gameToken,
                    region,
                    joinedCountryCode,
                    AuthDataManager.getConnectedChannelsByAuthServer(context)
                )
            )
            return
        }


        // Otherwise the gateway is asked which player, if any, owns this channel user ID.
        ChannelNetwork.getChannel(
            PlatformDetails.getGateWayUrl(),
            gameCode,
            playerID,
            gameToken,
            channelCode,
            userID
        )
        { result, response ->

            if (!result.isSuccess && result.code != 65538) {
                // A failed result whose code is not 65538 is reported as 1048580 with the
                // transport's detailCode, its message, the HTTP status and the endpoint path. A
                // failure with code 65538 falls through to body parsing.
                callback(
                    Result(
                        1048580,
                        result.detailCode,
                        "${result.message} : ${result.httpStatusCode} (mobileauth/v2/channels/{channels}/channelKeys/{channelKeys})"
                    ),
                    LinkedState.NONE,
                    null
                )
                return@getChannel
            }

            try {
                // A body without errorCode reads as -1 and is reported as 1048579 with no
                // LinkedState.
                val errorCode = response.optInt("errorCode", -1)
                if (errorCode == -1) {
                    callback(
                        Result(
                            1048579,
                            result.detailCode,
                            "${result.message} : ${result.httpStatusCode} (mobileauth/v2/channels/{channels}/channelKeys/{channelKeys})"
                        ),
                        LinkedState.NONE,
                        null
                    )
                    return@getChannel
                }

                var isNotFound = false
                var isSuccessful = false
                var isMatchedPlayer = false
                var player: Triple<String, String?, String?>? = null

                // 0 means the channel user belongs to some player and 404 means nobody owns it.
                // Any other code is reported as 1048579, with the server's errorCode as the detail
                // code and its errorMessage in the text.
                when (errorCode) {
                    0 -> {
                        isSuccessful = true
                        player = parseResultData(response)
                        // Ownership is decided only by comparing the returned playerId with the
                        // current player ID.
                        isMatchedPlayer = player.first == playerID
                    }
                    404 -> {
                        isNotFound = true
                    }
                    else -> {
                        val errorMessage = response.optString("errorMessage")
                        callback(
                            Result(
                                1048579,
                                errorCode,
                                "errorCode : $errorCode, errorMessage : $errorMessage (mobileauth/v2/channels/{channels}/channelKeys/{channelKeys})"
                            ),
                            LinkedState.NONE,
                            null
                        )
                        return@getChannel
                    }
                }

                if (isSuccessful) {
                    // A match keeps the current player with its token and cached channels.
                    // Otherwise LOAD_EXIST_PLAYER carries the other player's ID, region and
                    // country, but no token and no channels.
                    if (isMatchedPlayer) {
                        callback(
                            Result(0, "Success"),
                            LinkedState.PRESERVE_CURRENT_PLAYER,
                            Player(
                                playerID,
                                gameToken,
                                region,
                                joinedCountryCode,
                                AuthDataManager.getConnectedChannelsByAuthServer(context)
                            )
                        )
                    } else {
                        callback(
                            Result(0, "Success"),
                            LinkedState.LOAD_EXIST_PLAYER,
                            Player(player!!.first, null, player.second, player.third, null)
                        )
                    }
                } else if (isNotFound) {
                    // Here nobody owns the credential's user ID. If the current player has no
                    // cached entry for this channel key, it can be linked. If the cache holds a
                    // different user ID, for example "u1" cached against credential "u2", the
                    // result is LOAD_NEW_PLAYER with an all-null Player.
                    if (connectedChannel == null) {
                        callback(
                            Result(0, "Success"),
                            LinkedState.LINK_CURRENT_PLAYER,
                            Player(
                                playerID,
                                gameToken,
                                region,
                                joinedCountryCode,
                                AuthDataManager.getConnectedChannelsByAuthServer(context)
                            )
                        )
                    } else {
                        callback(
                            Result(0, "Success"),
                            LinkedState.LOAD_NEW_PLAYER,
                            Player(null, null, null, null, null)
                        )
                    }
                }
            } catch (e: JSONException) {
                // JSON failures, such as resultData lacking playerId, are reported as 1048579 with
                // detail code -201.
                e.printStackTrace()
                callback(
                    Result(
                        1048579,
                        -201,
                        "${e.message} (mobileauth/v2/channels/{channels}/channelKeys/{channelKeys})"
                    ),
                    LinkedState.NONE,
                    null
                )
            }
        }
    }

    internal fun setChannel(gameCode: String, playerID: String, deviceKey: String, gameToken: String, targetPlayerID: String, channelCode: Int, channelParams: Map<String, Any>, nmDeviceKey: String?, callback: (Result) -> Unit) {
        // Every parameter value is flattened to a string before sending, so an Int 3 becomes "3"
        // and a nested map becomes its toString form.
        val params = HashMap<String, String>()
        channelParams.forEach { (k, v) ->
            params[k] = v.toString()
        }

        // nmDeviceKey is forwarded as given, including null. The caller's callback reaches the
        // network layer only through LinkResponseHandler.
        ChannelNetwork.setChannel(
            PlatformDetails.getGateWayUrl(),
            gameCode,
            playerID,
            deviceKey,
            gameToken,
            channelCode,
            targetPlayerID,
            nmDeviceKey,
            params,
            LinkResponseHandler(callback)
        )
    }

    /**
     * Signs the player in on this device; an empty playerID signs a new player in.
     */
    internal fun signIn(gameCode: String, playerID: String, deviceKey: String, nmDeviceKey: String?, countryCode: String?, adId: String?, callback: (Result, String, JSONObject, JSONArray?) -> Unit) {
        // LoginResponseHandler receives the endpoint template together with a callback whose
        // String, JSONObject and JSONArray? parameters match saveSignedInPlayer's gameToken,
        // player and cipherKeyList.
        SessionNetwork.signIn(
            PlatformDetails.getGateWayUrl(),
            playerID,
            deviceKey,
            gameCode,
            nmDeviceKey,
            countryCode,
            adId,
            LoginResponseHandler(
                "/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken",
                callback
            )
        )
    }
}
