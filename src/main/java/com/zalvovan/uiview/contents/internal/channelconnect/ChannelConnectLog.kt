/*
 * Sends channel connect platform logs under category 102. sendClosedLog sends type 30 with the
 * game code and a location, and sendChannelConnectedLog sends type 31 with the game code, the
 * channel type and the channel user ID.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

internal object ChannelConnectLog {

    fun sendClosedLog(location: Int) {
        val map = hashMapOf<String, Any>(
            Pair("GameCode", Configuration.getGameCode()),
            Pair("Location", location)
        )
        LogImpl.getInstance().sendPlatformLog(102, 30, map)
    }

    fun sendChannelConnectedLog(gameCode: String, channelCode: String, channelID: String) {
        val map = hashMapOf<String, Any>(
            Pair("GameCode", gameCode),
            Pair("ActionChannelType", channelCode),
            Pair("ActionChannelUserId", channelID)
        )
        LogImpl.getInstance().sendPlatformLog(102, 31, map)
    }
}
