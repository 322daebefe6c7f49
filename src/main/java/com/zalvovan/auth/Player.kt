/*
 * Holds a player's identity, token, region, join country and channel links, and turns them into a
 * JSONObject.
 */
package com.zalvovan.auth

import org.json.JSONObject

/**
 * Zalvovan 플레이어
 */
data class Player internal constructor(
    /**
     * 넷마블 플레이어 키
     */
    val playerID: String?,
    /**
     * 게임 토큰
     */
    val gameToken: String?,
    /**
     * 리전
     */
    val region: String?,
    /**
     * 가입 국가 코드
     */
    val joinedCountryCode: String?,
    /**
     * 연동된 채널
     */
    val connectedChannelsByAuthServer: Map<String, String>?
) {
    /**
     * JSONObejct 전환
     */
    fun toJSONObject(): JSONObject {
        val obj = JSONObject()
        // JSONObject.put with a null value drops the key, so null fields are left out of the
        // output rather than written as null.
        obj.put("PlayerID", playerID)
        obj.put("GameToken", gameToken)
        obj.put("Region", region)
        obj.put("JoinedCountryCode", joinedCountryCode)

        connectedChannelsByAuthServer?.let {
            obj.put("ConnectedChannelsByAuthServer", JSONObject(it))
        }

        return obj
    }
}
