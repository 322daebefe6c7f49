/*
 * Stateless helpers for dialogs that host the web view. The system bar methods use WindowInsets
 * and its controller from Android R on, and the older system UI flags before it, so both branches
 * must change together. applyAdjustResize and releaseForcedAdjustSize work as a pair around one
 * layout listener on the window's content view. That listener sizes the content's first child from
 * getAdjustResizeContentHeight.
 */
package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import kotlin.math.roundToInt

/**
 * Window and view helpers of the web view: the system bars' visibility, the adjust-resize layout
 * that follows the keyboard, and pixel to dp conversion.
 */
internal object ViewUtil {
    /**
     * These flags keep the layout from moving when bars hide and let hidden bars return by swipe;
     * they are added whenever either bar is hidden.
     */
    private const val IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

    /**
     * (status bar visible, navigation bar visible) of the window; a window without a decor view
     * counts as showing both.
     */
    fun getSystemBarsVisibility(window: Window?): Pair<Boolean, Boolean> {
        val decorView = window?.peekDecorView() ?: return Pair(true, true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Insets are null before the view is attached, and then the flags below decide.
            decorView.rootWindowInsets?.let {
                return Pair(it.isVisible(WindowInsets.Type.statusBars()), it.isVisible(WindowInsets.Type.navigationBars()))
            }
        }
        @Suppress("DEPRECATION")
        val flags = decorView.systemUiVisibility
        // The status bar counts as hidden if either the view flag or the window's fullscreen flag
        // is set.
        @Suppress("DEPRECATION")
        val statusBarVisible = flags and View.SYSTEM_UI_FLAG_FULLSCREEN == 0 &&
                window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == 0
        @Suppress("DEPRECATION")
        val navigationBarVisible = flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == 0
        return Pair(statusBarVisible, navigationBarVisible)
    }

    /**
     * Shows or hides the status bar (first) and the navigation bar (second); hidden bars come
     * back for a moment on a swipe.
     */
    fun setSystemBarsVisibility(window: Window?, configure: Pair<Boolean, Boolean>) {
        window ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The decor view holds the controller (a pending one until the window is shown).
            window.decorView.windowInsetsController?.run {
                if (configure.first) show(WindowInsets.Type.statusBars()) else hide(WindowInsets.Type.statusBars())
                if (configure.second) show(WindowInsets.Type.navigationBars()) else hide(WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            return
        }
        @Suppress("DEPRECATION")
        window.decorView.run {
            // All bar flags are cleared first, so showing a bar again removes what an earlier call
            // set; other flags are kept.
            var flags = systemUiVisibility and (IMMERSIVE_FLAGS or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION).inv()
            // Example: (true, false) ends with the immersive flags and HIDE_NAVIGATION set, and
            // (true, true) ends with none of them.
            if (!configure.first || !configure.second) flags = flags or IMMERSIVE_FLAGS
            if (!configure.first) flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN
            if (!configure.second) flags = flags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            systemUiVisibility = flags
        }
    }

    /**
     * The height of the window part that the keyboard leaves visible.
     */
    fun getAdjustResizeContentHeight(window: Window?, contentView: View?): Int {
        // The content view is used if given, then the decor view; with neither, the height is 0.
        val view = contentView ?: window?.peekDecorView() ?: return 0
        val rect = Rect()
        view.getWindowVisibleDisplayFrame(rect)
        // The visible frame leaves out what the keyboard and system bars cover, so its height is
        // the usable height.
        return rect.bottom - rect.top
    }

    /**
     * Keeps the dialog's content as high as the part the keyboard leaves visible (what
     * SOFT_INPUT_ADJUST_RESIZE does, which full-screen windows don't get). Returns the layout
     * listener, for releaseForcedAdjustSize.
     */
    fun applyAdjustResize(dialog: Dialog): ViewTreeObserver.OnGlobalLayoutListener? {
        val window = dialog.window ?: return null
        val content = window.findViewById<ViewGroup>(Window.ID_ANDROID_CONTENT) ?: return null
        // Starts at 0, so the first layout with a visible frame always sizes the child.
        var previousHeight = 0
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val child = content.getChildAt(0) ?: return@OnGlobalLayoutListener
            val visibleHeight = getAdjustResizeContentHeight(window, content)
            // Layouts with an unchanged visible height return early; setting layout params below
            // triggers another layout, which then stops here.
            if (visibleHeight == previousHeight) {
                return@OnGlobalLayoutListener
            }
            previousHeight = visibleHeight
            val rootHeight = content.rootView.height
            // Without the keyboard (less than a sixth of the screen hidden) the content fills the
            // window again.
            child.layoutParams?.let {
                // Example: a root 1920 high with 1100 visible hides 820, more than 320, so the
                // child gets 1100; with 1800 visible only 120 is hidden, and the child goes back
                // to MATCH_PARENT.
                it.height = if (rootHeight - visibleHeight > rootHeight / 6) visibleHeight else ViewGroup.LayoutParams.MATCH_PARENT
                child.layoutParams = it
            }
        }
        content.viewTreeObserver.addOnGlobalLayoutListener(listener)
        return listener
    }

    fun releaseForcedAdjustSize(dialog: Dialog, listener: ViewTreeObserver.OnGlobalLayoutListener?) {
        listener ?: return
        // The same listener object that applyAdjustResize returned must be passed, or nothing is
        // removed.
        dialog.window?.findViewById<View>(Window.ID_ANDROID_CONTENT)?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
    }

    /**
     * Rounds to the nearest dp using the system display density: at density 2.75, 300 px gives
     * 109.
     */
    fun pixelToDp(pixel: Int): Int = (pixel / Resources.getSystem().displayMetrics.density).roundToInt()
}
