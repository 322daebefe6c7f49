/*
 * Connects the host SDK's plugin callbacks to the WebView contents layer. A lazily created shared
 * instance receives lifecycle, permission, activity-result, configuration and session events. Each
 * event is relayed through WebViewBroadcast.sendWithMethodName with the current activity's
 * application context, and the callback's arguments are packed into a Bundle where there are any.
 * Session and deep-link events go to Contents first. onCreatedSession also saves the kit version
 * in preferences and sends a new-version log when that version changed. The context is looked up
 * on every call, so it is null whenever ActivityManager has no current activity.
 */
package com.zalvovan.uiview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log

import com.zalvovan.UIView
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.plugin.IDeepLink
import com.zalvovan.plugin.IUIView
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewLog
import com.zalvovan.uiview.internal.util.WebViewPreference

class WebViewPlugin : IUIView, IDeepLink {

    companion object {
        private val TAG = WebViewPlugin::class.java.name

        /**
         * Created on first access; Kotlin's default lazy mode synchronizes that creation, so the
         * init log runs once for this shared instance.
         */
        @JvmStatic
        val instance: WebViewPlugin by lazy {
            WebViewPlugin()
        }

        /**
         * Kept in the companion, so one listener is shared by all instances; onDeepLinkListener
         * simply reads and writes it.
         */
        private var deepLinkListener: OnWebViewEventListener? = null

        var onDeepLinkListener: OnWebViewEventListener?
            get() = deepLinkListener
            set(value) {
                deepLinkListener = value
            }
    }

    init {
        Log.i(TAG, "[Plug-in Version] WebView : 4.7.1.3.3")
    }

    // region Private Methods

    private fun currentActivity(): Activity? = ActivityManager.getInstance().activity

    /**
     * Application context of the current activity, or null when none is registered; callers pass
     * it on without checking.
     */
    private fun currentContext(): Context? = currentActivity()?.applicationContext

    // Stores the current kit version and reports whether it differed from the saved one
    private fun updateKitVersion(context: Context?): Boolean {
        // Stays false when the context is null, so without an activity no version is saved and
        // nothing is reported.
        var wasUpdated = false
        if (context != null) {
            val preferenceVersion = WebViewPreference.getKitVersion(context)
            // This is a separate literal from the ones in init and onCreatedSession, so all three
            // must change together.
            val currentVersion = "4.7.1.3.3"
            // Any saved value other than this exact string counts as an update and is overwritten,
            // whether it comes from an older or a newer kit.
            if (preferenceVersion != currentVersion) {
                WebViewPreference.saveKitVersion(context, currentVersion)
                wasUpdated = true
            }
        }
        return wasUpdated
    }

    // endregion

    // region UIView Overrides

    override fun close() {
        // Do nothing
    }

    override fun setLocation(contentsCode: Int, location: Int) {
        // Do nothing
    }

    /**
     * Always fails because this entry point gets no URL: it logs a hint and calls onFailed on the
     * listener, if there is one.
     */
    override fun show(location: Int, listener: UIView.UIViewListener?) {
        com.zalvovan.Log.w(TAG, "Cannot know url to load")
        com.zalvovan.Log.w(TAG, "Use this API: WebView.contents().show()")

        listener?.onFailed()
    }

    // endregion

    // region IUIView Implements

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The URI (or, from a multiple pick, the first clip item's) is sent as a string, with ""
        // when there is no intent or URI. The extras may be null.
        with(Bundle()) {
            putInt(WebViewBroadcast.EXTRA_REQUEST_CODE, requestCode)
            putInt(WebViewBroadcast.EXTRA_RESULT_CODE, resultCode)
            putString(WebViewBroadcast.EXTRA_DATA, (data?.data ?: data?.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri)?.toString() ?: "")
            putBundle(WebViewBroadcast.EXTRA_EXTRAS, data?.extras)
            WebViewBroadcast.sendWithMethodName(currentContext(), this)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        with (Bundle()) {
            // A null configuration is sent as 0, the value Android uses for an undefined
            // orientation.
            putInt(WebViewBroadcast.EXTRA_ORIENTATION, newConfig?.orientation ?: 0)
            WebViewBroadcast.sendWithMethodName(currentContext(), this)
        }
    }

    override fun onCreatedSession() {
        com.zalvovan.Log.d(TAG, "onCreatedSession")
        // Reports only when the saved version changed, so the log goes out once per new kit
        // version on a device; Contents is notified either way.
        if (updateKitVersion(currentContext())) {
            val gameCode = ConfigurationImpl.getInstance().gameCode
            WebViewLog.sendNewVersion(
                "WebView",
                "4.7.1.3.3",
                gameCode
            )
        }
        Contents.onCreatedSession()
    }

    override fun onDeepLink(uri: Uri?) {
        com.zalvovan.Log.d(TAG, "onDeepLink: $uri")
        Contents.onDeepLink(currentActivity(), uri)
    }

    override fun onDestroy() {
        // There are no arguments to pass, so no Bundle is sent; onPause, onResume and onStop do
        // the same.
        WebViewBroadcast.sendWithMethodName(currentContext())
    }

    override fun onInitializedSession() {
        com.zalvovan.Log.d(TAG, "onInitializedSession")
        Contents.onInitializedSession()
        WebViewBroadcast.sendWithMethodName(currentContext())
    }

    override fun onPause() {
        WebViewBroadcast.sendWithMethodName(currentContext())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        with(Bundle()) {
            putInt(WebViewBroadcast.EXTRA_REQUEST_CODE, requestCode)
            putStringArray(WebViewBroadcast.EXTRA_PERMISSIONS, permissions)
            putIntArray(WebViewBroadcast.EXTRA_GRANT_RESULTS, grantResults)
            WebViewBroadcast.sendWithMethodName(currentContext(), this)
        }
    }

    override fun onResume() {
        WebViewBroadcast.sendWithMethodName(currentContext())
    }

    override fun onSignedSession() {
        com.zalvovan.Log.d(TAG, "onSignedSession")
        Contents.onSignedSession()
        WebViewBroadcast.sendWithMethodName(currentContext())
    }

    override fun onStop() {
        WebViewBroadcast.sendWithMethodName(currentContext())
    }

    override fun onUpdatedSession(actionCode: Int) {
        com.zalvovan.Log.d(TAG, "onUpdatedSession : $actionCode")
        // Contents gets the action code first, and the broadcast then carries the same code under
        // EXTRA_ACTION_CODE.
        Contents.onUpdatedSession(actionCode)
        with (Bundle()) {
            putInt(WebViewBroadcast.EXTRA_ACTION_CODE, actionCode)
            WebViewBroadcast.sendWithMethodName(currentContext(), this)
        }
    }

    // endregion
}
