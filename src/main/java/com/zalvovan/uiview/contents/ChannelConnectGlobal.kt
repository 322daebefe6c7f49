/*
 * Registers the channelconnect contents type with the shared Contents.Global machinery, supplying
 * code 5, the ChannelConnect preference config and a factory that turns a show-path URI into
 * contents. Both session callbacks clear the connected-channel list, so channels gathered earlier
 * are dropped whenever a session is initialized or signed in.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectChannelManager
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectPreference
import com.zalvovan.uiview.internal.util.WebViewPreference

object ChannelConnectGlobal : Contents.Global() {
    private var contentsType : Int = 5
    private val config : WebViewPreference.Config = ChannelConnectPreference.CONFIG
    const val LOCATION_DEFAULT : Int = 22001
    const val LOCATION_GUEST : Int = 22002
    const val LOCATION_LINK : Int = 22003

    override val contentsName : String = "channelconnect"

    override fun computeContentsCode() : Int = contentsType

    override fun createPreferenceConfig() : WebViewPreference.Config = config

    override fun onInitializedSession() {
        ChannelConnectChannelManager.getConnectedChannelsByChannelConnect().clear()
    }

    override fun onSignedSession() {
        super.onSignedSession()
        ChannelConnectChannelManager.getConnectedChannelsByChannelConnect().clear()
    }

    override fun createContents(activity: Activity, showPathUri: Uri) : Contents? {
        val location : Int = parseLocation(showPathUri)

        // Only LOCATION_LINK yields contents; LOCATION_DEFAULT, LOCATION_GUEST and any other
        // parsed value go to showError and return null.
        return when (location) {
            LOCATION_LINK -> ChannelConnect.Link()
            else -> {
                showError(activity, location)

                null
            }
        }
    }
}
