/*
 * Opens the game guide page in a web view configured without a title bar, with stroke colour and
 * floating back button taken from gmc2. The URL is built from the session's "gameGuideUrl", then
 * the configured game code, then an optional menu fragment. onLoadUrl returns the first failing
 * check: sign-in, missing base URL, or do-not-show-today, which deep links skip.
 */
package com.zalvovan.uiview.contents

import android.content.Context
import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewConfig

internal class GameGuide(private var menuId: String? = null) : Contents() {
    private val webViewConfig = WebViewConfig()
        .useTitleBar(false)
        .byGMC2StrokeColor()
        .byGMC2Boolean("gameGuideFloatingBackButton") { config, value ->
            Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
            // A gmc2 value replaces any floating back button setting made elsewhere.
            config.useFloatingBackButton(value)
        }

    override fun createDefaultConfig(): WebViewConfig = webViewConfig

    override fun createGlobal(): Contents.Global = GameGuideGlobal

    /**
     * Nothing in this class sets it, so shouldAdjustResize returns false.
     */
    private var useAdjustResize: Boolean = false

    override fun shouldAdjustResize(): Boolean {
        return useAdjustResize
    }

    companion object {
        private val TAG = GameGuide::class.java.name
    }

    override fun onLoadUrl(context: Context): URLResult {
        val session = SessionImpl.getInstance()

        var result = checkSignIn()
        if (result != null)
            return result

        val gameGuideUrl = session.getUrl("gameGuideUrl")
        if (gameGuideUrl.isNullOrEmpty()) {
            // A null or empty base URL yields result code 2 before any URL is built.
            return toUrlResult(resultFactory.create(2))
        }
        val builder = Uri.parse(gameGuideUrl).buildUpon()

        val config = ConfigurationImpl.getInstance()
        // For example, base path /guide with game code abc and menuId m1 gives /guide/abc#cont/m1.
        var url = builder.appendPath(config.gameCode).build().toString()
        if (!menuId.isNullOrEmpty()) {
            url += "#cont/" + menuId
        }
        Log.d(TAG, "GameGuideUrl : $url")
        if (!fromDeepLink) {
            result = checkDoNotShowToday(context, url)
            if (result != null) {
                return result
            }
        }

        return URLResult(url, null)
    }
}
