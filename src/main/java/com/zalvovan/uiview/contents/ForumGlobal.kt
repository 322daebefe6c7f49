/*
 * Acts as the single global entry for forum contents, choosing an official, guild or intro forum
 * from the show-path URI and keeping ForumNetwork's cached notice state in step with the session.
 * Session init clears the cached notice fields, sign-in refetches them, and updates of type 1 or 2
 * mark them uninitialized and refetch. A "language" change from GameDetails only marks them
 * uninitialized. The web view controller built here drives the progress bar, back/forward buttons
 * and error view around each page load.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.base.GameDetails
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.forum.ForumNetwork
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object ForumGlobal : Contents.Global() {
    private val TAG = ForumGlobal::class.java.name
    /**
     * Returned by computeContentsCode; nothing in this object reassigns it.
     */
    private var contentsType = 4
    override val contentsName: String = "forum"
    override fun computeContentsCode(): Int = contentsType

    /**
     * The only "type" values createContents accepts; any other value, or a missing one, gets the
     * invalid-type error dialog.
     */
    internal const val TYPE_OFFICIAL = 1
    internal const val TYPE_GUILD = 2
    internal const val TYPE_INTRO = 3

    /**
     * One shared instance with two keys, handed out unchanged by createPreferenceConfig.
     */
    private val config = WebViewPreference.Config("ZalvovanS.ForumWebView", "ZalvovanS.ForumWebViewSkipCount")

    override fun createPreferenceConfig(): WebViewPreference.Config {
        return this.config
    }

    /**
     * Puts every cached notice field back to its unset value, so nothing from a previous session
     * is reused.
     */
    override fun onInitializedSession() {
        ForumNetwork.isInitNoticeExist = false
        ForumNetwork.noticeExist = false
        ForumNetwork.noticeExistReturnCode = -1
        ForumNetwork.noticeExistCafeId = ""
    }

    override fun onSignedSession() {
        super.onSignedSession()
        ForumNetwork.updateNoticeExist()
    }

    override fun onUpdatedSession(type: Int) {
        super.onUpdatedSession(type)
        // Only update types 1 and 2 clear the init flag and refetch; any other type gets only the
        // base handling.
        if (type == 1 || type == 2) {
            ForumNetwork.isInitNoticeExist = false
            ForumNetwork.updateNoticeExist()
        }
    }

    /**
     * Runs once, on first use of the object, so the listener is registered a single time.
     */
    init {
        // A language change invalidates the cached forum notice state
        GameDetails.addListener { _, key, _, _ ->
            if (key == "language") {
                Log.d(TAG, "LANGUAGE CHANGED")
                // Only marks the state stale; unlike onUpdatedSession, no refetch starts here.
                ForumNetwork.isInitNoticeExist = false
            }
        }
    }

    override fun createContents(activity: Activity, showPathUri: Uri): Contents? {
        // -9999 stands for a missing or malformed type
        val type =
            try {
                // A missing parameter becomes "", which parseInt rejects, so both missing and
                // non-numeric values such as "abc" end up as -9999.
                Integer.parseInt(showPathUri.getQueryParameter("type") ?: "")
            } catch (exception: NumberFormatException) {
                -9999
            }
        if (type == TYPE_OFFICIAL) {
            return Forum.Official()
        } else if (type == TYPE_GUILD) {
            // The return inside let leaves createContents directly; a null or empty guildId falls
            // through to the empty-guild-id error.
            showPathUri.getQueryParameter("guildId")?.let {
                if (it.isNotEmpty())
                    return Forum.Guild(it)
            }
            val result = resultFactory.create(WebViewResult.RESULT_CODE_FORUM_EMPTY_GUILD_ID, null, true)
            Log.w(TAG, result.message)
            DialogUtil.showErrorDialog(activity, result.resultCode)
        } else if (type == TYPE_INTRO) {
            return Forum.Intro()
        } else {
            // The parsed type goes into the message, so a missing parameter is reported as
            // "-9999".
            val result = resultFactory.create(WebViewResult.RESULT_CODE_FORUM_INVALID_FORUM_TYPE, null, true, null, type.toString())
            Log.w(TAG, result.message)
            DialogUtil.showErrorDialog(activity, result.resultCode)
        }
        // Reached only after an error branch, once its dialog has been shown.
        return null
    }

    override fun createWebViewController(activity: Activity, dialog: Dialog, contents: Contents, listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewController {
        return object : WebViewController(activity, dialog, contents, listener, config) {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                viewManager.run {
                    setProgressBarVisible(true)
                    syncControllerBarBackForward()
                    toggleRefreshStop(false)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?, isError: Boolean) {
                viewManager.run {
                    setProgressBarVisible(false)
                    syncControllerBarBackForward()
                    toggleRefreshStop(false)
                    // Driven by isError on every finish, so a successful reload hides an error
                    // view left by an earlier failed load.
                    setErrorViewVisible(isError)
                }
            }
        }
    }
}
