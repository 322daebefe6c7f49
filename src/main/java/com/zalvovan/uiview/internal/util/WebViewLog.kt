/*
 * Reports a kit's version through LogImpl's sendPlatformLog, with the kit name, version and game
 * code as attributes under the fixed action and category noted in the method.
 */
package com.zalvovan.uiview.internal.util

import com.zalvovan.core.LogImpl

class WebViewLog {

    companion object {

        fun sendNewVersion(kitName: String, version: String, gameCode: String) {
            /*
              action: 6
              category: 1
              attr: { "kitName", "version", "gameCode" }
             */
            val jsonMap: HashMap<String, Any?> = hashMapOf<String, Any?>("kitName" to kitName,
                                                                                "version" to version,
                                                                                "gameCode" to gameCode)
            LogImpl.getInstance().sendPlatformLog(6, 1, jsonMap)
        }
    }
}
