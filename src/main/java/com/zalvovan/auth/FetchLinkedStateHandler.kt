/*
 * Interprets the HTTP response to a channel-link lookup and tells the listener which LinkedState
 * applies and which Player to use. invoke forwards to handleFetchLinkedStateResponse, which first
 * filters transport failures, then branches on the body's errorCode, and for a found link compares
 * the linked player ID with the current playerID. Failures always carry LinkedState.NONE and a
 * null player. When the current player is returned, its ID, token, region and country come from
 * the constructor, and its connected channels are read from AuthDataManager with the given context
 * at that moment.
 */
package com.zalvovan.auth

import android.content.Context

import com.zalvovan.Result

import org.json.JSONException
import org.json.JSONObject

/**
 * 채널연동 조회 결과 처리
 *
 * 채널 연동 조회 요청 결과를 처리한다.
 */
class FetchLinkedStateHandler(private val auth: Auth,
                              private val listener: (Result, LinkedState, Player?) -> Unit,
                              private val playerID: String,
                              private val gameToken: String,
                              private val region: String,
                              private val joinedCountryCode: String,
                              private val context: Context,
                              private val linkedChannelIDAtMyPlayerID: String?) :
    (Result, JSONObject) -> Unit {
    /**
     * Lets the handler be passed directly wherever a (Result, JSONObject) callback is expected.
     */
    override fun invoke(result: Result, response: JSONObject) {
        handleFetchLinkedStateResponse(result, response)
    }

    private fun handleFetchLinkedStateResponse(result: Result, response: JSONObject) {
        val path = "mobileauth/v2/channels/{channels}/channelKeys/{channelKeys}"
        // A failed request continues only when its code is 65538; any other failure becomes code
        // 1048580, keeping the transport detail code and appending the HTTP status and path
        // template to the message.
        if (!result.isSuccess && result.code != 65538) {
            val errorResult = Result(
                1048580,
                result.detailCode,
                result.message + " : " + result.httpStatusCode + " (" + path + ")"
            )
            listener(errorResult, LinkedState.NONE, null)
            return
        }

        try {
            // parse JSON
            val errorCode = response.optInt("errorCode", -1)
            var isExistingChannelIDLinkedPlayerID = false
            var idAndTokenAndChannelID: Triple<String, String?, String?>? = null
            when (errorCode) {
                -1 -> { // 응답에 errorCode가 없는 경우
                    val errorResult = Result(
                        1048579,
                        result.detailCode,
                        result.message + " : " + result.httpStatusCode + " (" + path + ")"
                    )
                    listener(errorResult, LinkedState.NONE, null)
                    return
                }
                0 -> { // 요청 성공
                    // parseResultData supplies the linked player ID first; its second and third
                    // values later fill the Player positions that hold region and joined country
                    // code for the current player.
                    idAndTokenAndChannelID = auth.parseResultData(response)
                    isExistingChannelIDLinkedPlayerID = true
                }
                // 404 means the channel key is linked to no player, so control moves on to the
                // unlinked branch below.
                404 -> {
                    isExistingChannelIDLinkedPlayerID = false
                }
                else -> { // 그 외 오류
                    // Example: errorCode 500 with errorMessage "busy" yields Result(1048579, 500,
                    // "errorCode : 500, errorMessage : busy") followed by the path in parentheses.
                    val errorMessage = response.optString("errorMessage")
                    val errorResult = Result(
                        1048579,
                        errorCode,
                        "errorCode : $errorCode, errorMessage : $errorMessage (" + path + ")"
                    )
                    listener(errorResult, LinkedState.NONE, null)
                    return
                }
            }
            if (isExistingChannelIDLinkedPlayerID) {
                // Matching IDs mean the channel already belongs to this player, so the caller
                // keeps the current player built from the constructor values.
                val isLinkedWithCurrentPlayer = idAndTokenAndChannelID!!.first == playerID
                if (isLinkedWithCurrentPlayer) {
                    val successResult = Result(0, "Success")
                    val currentPlayer = Player(
                        playerID,
                        gameToken,
                        region,
                        joinedCountryCode,
                        AuthDataManager.getConnectedChannelsByAuthServer(context)
                    )
                    listener(successResult, LinkedState.PRESERVE_CURRENT_PLAYER, currentPlayer)
                } else { // 채널ID가 이전에 연결되어 있고 현재 플레이어ID와도 다르면 해당플레이어ID 로드함
                    val successResult = Result(0, "Success")
                    // The other player is returned with a null token and null connected channels,
                    // because the response supplies only its ID and two further values.
                    val currentPlayer = Player(
                        idAndTokenAndChannelID!!.first,
                        null,
                        idAndTokenAndChannelID.second,
                        idAndTokenAndChannelID.third,
                        null
                    )
                    listener(successResult, LinkedState.LOAD_EXIST_PLAYER, currentPlayer)
                }
            } else {
                // A null linkedChannelIDAtMyPlayerID lets the current player take the link
                // (LINK_CURRENT_PLAYER); a non-null one yields LOAD_NEW_PLAYER with a Player whose
                // fields are all null.
                if (linkedChannelIDAtMyPlayerID == null) {
                    val successResult = Result(0, "Success")

                    val currentPlayer = Player(
                        playerID,
                        gameToken,
                        region,
                        joinedCountryCode,
                        AuthDataManager.getConnectedChannelsByAuthServer(context)
                    )
                    listener(successResult, LinkedState.LINK_CURRENT_PLAYER, currentPlayer)
                } else {
                    val successResult = Result(0, "Success")
                    val currentPlayer = Player(null, null, null, null, null)
                    listener(successResult, LinkedState.LOAD_NEW_PLAYER, currentPlayer)
                }
            }
        } catch (e: JSONException) {
            // Malformed JSON is reported with detail code -201, which
            // FetchLinkedStateWithCredentialCallback maps to -2001201 when it is the listener.
            e.printStackTrace()
            val errorResult = Result(
                1048579,
                -201,
                e.message + " (" + path + ")"
            )
            listener(errorResult, LinkedState.NONE, null)
        }
    }
}
