/*
 * Registers "gameguide" contents and builds a GameGuide only when the parsed location is
 * LOCATION_GAME_GUIDE. Any other location shows an error and returns null.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object GameGuideGlobal: Contents.Global() {
    private var contentsType = 3

    const val LOCATION_GAME_GUIDE = 19001

    override val contentsName: String = "gameguide"
    override fun computeContentsCode(): Int = contentsType

    private val config = WebViewPreference.Config("ZalvovanS.GameGuide")

    override fun createPreferenceConfig(): WebViewPreference.Config {
        return this.config
    }

    override fun createContents(activity: Activity, showPathUri: Uri): Contents? {
        val location = parseLocation(showPathUri)
        if (location != LOCATION_GAME_GUIDE) {
            showError(activity, location)
            return null
        }
        // The key is lowercase "menuid"; when it is absent, GameGuide adds no fragment.
        val menuId = showPathUri.getQueryParameter("menuid")
        return GameGuide(menuId)
    }
}
