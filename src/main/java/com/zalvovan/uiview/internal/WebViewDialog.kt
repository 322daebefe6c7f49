/*
 * Shows web content in a full-screen dialog and hands page behavior to a controller created lazily
 * on first use. The init block sets up the window, captures the activity's system bar visibility
 * and, for non-Forum contents, copies common session cookies. onCreate then registers the
 * broadcast receiver and keyboard listener, and dismiss unregisters them and restores the captured
 * bar visibility. A static map of tracking ids, keyed by contents name, records open dialogs so
 * isShowing can report whether any dialog for a name is still up.
 */
package com.zalvovan.uiview.internal

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.contents.Forum
import com.zalvovan.uiview.internal.manager.KeyboardManager
import com.zalvovan.util.CookieHelper
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import java.util.ArrayList
import java.util.HashMap

internal class WebViewDialog(
    val activity: Activity,
    contents: Contents,
    listener: OnWebViewEventListener,
    config: WebViewConfig.Value
) : Dialog(activity, THEME) {
    /**
     * The controller is built on first access, which happens in init, so later members such as
     * receiver and contents all refer to the same instance.
     */
    private val controller by lazy<WebViewController> {
        contents.global.getWebViewControllerInternal(activity, this, contents, listener, config)
    }

    private val receiver by lazy {
        controller.getBroadcastReceiver()
    }

    /**
     * This is first read in init, before the dialog changes any window state, so it holds the
     * activity's original bar visibility for dismiss to restore.
     */
    private val activitySystemBarsVisibility by lazy {
        ViewUtil.getSystemBarsVisibility(activity.window)
    }

    companion object {
        /**
         * Each list can hold the same tracking id more than once, and remove drops one occurrence.
         * Emptied lists stay in the map, and isShowing treats them as not showing.
         */
        private val trackingIdsByContents = HashMap<String, ArrayList<String>>()

        private val TAG = WebViewDialog::class.java.name

        val THEME = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.R.style.Theme_Material_NoActionBar
        } else {
            android.R.style.Theme_DeviceDefault_NoActionBar
        }

        private fun addTrackingId(contents: Contents) {
            val contentsName = contents.global.contentsName
            trackingIdsByContents.getOrPut(contentsName, { ArrayList() }).add(contents.trackingId)
        }

        private fun removeTrackingId(contents: Contents) {
            trackingIdsByContents[contents.global.contentsName]?.remove(contents.trackingId)
        }

        internal fun isShowing(contents: Contents): Boolean {
            // If two dialogs share a contents name and one is dismissed, the list size is 1, so
            // this returns true.
            return (trackingIdsByContents[contents.global.contentsName]?.size ?: 0) > 0
        }
    }

    init {
        setOwnerActivity(activity)

        window?.run {
            requestFeature(Window.FEATURE_NO_TITLE)
            // The dim background is only applied when the config asks for it; otherwise the
            // theme's background is used.
            if (config.useDim) {
                setBackgroundDrawable(ColorDrawable(Color.parseColor("#b3000000")))
            }

            addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    clearFlags(
                        WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    )
                }
            }
        }

        controller.initSystemBarsVisibility(activitySystemBarsVisibility)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The dialog copies the activity's display cutout mode so its layout matches the
            // activity's. The double-bang throws if the activity's window attributes are null.
            window?.attributes?.layoutInDisplayCutoutMode =
                activity.window?.attributes?.layoutInDisplayCutoutMode!!
        }

        // Forum contents skip copying the common session cookies into the WebView cookie store.
        if (contents !is Forum) {
            val zalvovanCookies = SessionImpl.getInstance().getCommonCookies()
            CookieHelper.setZalvovanCookies(activity, zalvovanCookies)
        }
    }

    override fun dismiss() {
        Log.d(TAG, "dismiss")

        WebViewBroadcast.unregisterReceiver(receiver)
        keyboardManager.unregister()
        // System bar restoration and the controller's dismiss callback are sent to the activity's
        // UI thread.
        activity.runOnUiThread {
            ViewUtil.setSystemBarsVisibility(activity.window, activitySystemBarsVisibility)
            controller.onDismiss()
        }

        removeTrackingId(controller.contents)

        // Any exception from the base dismiss is swallowed. By this point the receiver, keyboard
        // listener and tracking id have already been released.
        try {
            super.dismiss()
        } catch (ignore: Exception) {
        }
    }

    override fun onBackPressed() {
        controller.onBackPressed()
    }

    private val keyboardManager by lazy {
        KeyboardManager(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        controller.onOpened()
        Log.d(TAG, "onCreate")

        addTrackingId(controller.contents)

        // On P and later, a process other than the main one needs its own WebView data directory
        // suffix. The suffix must be set before any WebView exists in the process, which is why
        // this runs before setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val packageName = activity.packageName
            val processName = Application.getProcessName()
            if (packageName != processName) {
                try {
                    WebView.setDataDirectorySuffix(processName ?: "")
                } catch (e: IllegalStateException) {
                    Log.d(TAG, "WebView already initialized in this process")
                }
            }
        }

        super.onCreate(savedInstanceState)

        setContentView(controller.contentView)

        controller.initSoftInputMode(this)
        WebViewBroadcast.registerReceiver(receiver)

        keyboardManager.run {
            window.let {
                val visibility = ViewUtil.getSystemBarsVisibility(it)
                // Both pair values being false means both system bars are hidden.
                if (!visibility.first && !visibility.second) {
                    // 시스템 바가 모두 숨겨진 상태면 키보드가 올라와도 immersive 모드 유지
                    isKeepImmersiveMode = true
                }
            }

            register {
                Log.d(TAG, "keyboard : $it")
                controller.onKeyboardVisibilityChanged(it)
            }
        }

        Log.d(TAG, "WebViewDialog url : ${controller.url}")
        val cookie = CookieManager.getInstance().getCookie(controller.url)
        // Only the cookie length is logged, never its value.
        Log.d(TAG, "cookie length : ${cookie?.length ?: 0}")

        controller.loadUrlOnCreate()
    }

    override fun show() {
        // The window is attached while non-focusable and made focusable right after super.show
        // returns.
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        super.show()
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }
}
