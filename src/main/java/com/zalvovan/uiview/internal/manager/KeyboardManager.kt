/*
 * Detects soft keyboard visibility for a dialog by watching layout passes on its window's decor
 * view. register installs a listener that records the root view height and measures content height
 * through ViewUtil.getAdjustResizeContentHeight. Content below 85 percent of the root counts as a
 * visible keyboard, and the callback is told on the first pass and whenever content height
 * changes. Below API 30 each pass can also re-hide system bars while isKeepImmersiveMode is set.
 * unregister removes the stored listener from the dialog's decor view observer.
 */
package com.zalvovan.uiview.internal.manager

import android.app.Dialog
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.ViewUtil

internal class KeyboardManager(
    private val dialog: Dialog
) {
    companion object {
        private val TAG = KeyboardManager::class.java.name
    }

    /**
     * Holds the visibility most recently passed to the callback; only the layout listener changes
     * it.
     */
    var isKeyboardShowing = false
        private set

    /**
     * The last root height seen and the last content height reported. Both stay null until the
     * first layout pass.
     */
    internal var screenHeight: Int? = null
    internal var contentHeight: Int? = null
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Read on every layout pass, so changing it takes effect without registering again.
     */
    var isKeepImmersiveMode = false

    fun register(onKeyboardVisibilityChangeListener: (Boolean) -> Unit) {
        // Without a window nothing is registered and the callback never fires.
        val window = dialog.window ?: run {
            Log.w(TAG, "window is null")
            return
        }

        val contentView = dialog.findViewById<View>(Window.ID_ANDROID_CONTENT)

        window.decorView.run {
            viewTreeObserver?.also { viewTreeObserver ->
                globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        Log.d(TAG, "onGlobalLayout")
                        if (Build.VERSION.SDK_INT < 30) {
                            if (isKeepImmersiveMode) {
                                ViewUtil.setSystemBarsVisibility(
                                    window = dialog.window,
                                    configure = false to false
                                )
                                ViewUtil.setSystemBarsVisibility(
                                    window = dialog.ownerActivity?.window,
                                    configure = false to false
                                )

                                // Reads the keyboard state recorded by the previous pass, because
                                // the field is only updated further down. The XOR flips the
                                // hide-navigation bit rather than setting it.
                                if (isKeyboardShowing) {
                                    window.decorView.systemUiVisibility =
                                        window.decorView.systemUiVisibility xor View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                }
                            }
                        }

                        val screenHeight = rootView.height
                        // A changed root height clears the saved content height, so the comparison
                        // below takes its null branch and reports unconditionally.
                        this@KeyboardManager.screenHeight?.also { savedScreenHeight ->
                            if (savedScreenHeight != screenHeight) {
                                this@KeyboardManager.screenHeight = screenHeight
                                this@KeyboardManager.contentHeight = null
                            }
                        } ?: run {
                            this@KeyboardManager.screenHeight = screenHeight
                            this@KeyboardManager.contentHeight = null
                        }

                        val contentHeight =
                            ViewUtil.getAdjustResizeContentHeight(dialog.window, contentView)
                        // Example: a root height of 2000 gives a threshold of 1700, so content at
                        // 1200 counts as showing and content at 1900 as hidden.
                        val isKeyboardShowing = contentHeight < screenHeight * 0.85f

                        // The callback fires only when content height differs from the last
                        // reported value, so passes with equal heights stay silent. It also fires
                        // when the height changes but visibility does not.
                        this@KeyboardManager.contentHeight?.also { savedContentHeight ->
                            if (savedContentHeight != contentHeight) {
                                this@KeyboardManager.isKeyboardShowing = isKeyboardShowing
                                onKeyboardVisibilityChangeListener.invoke(isKeyboardShowing)
                                this@KeyboardManager.contentHeight = contentHeight
                            }
                        } ?: run {
                            this@KeyboardManager.isKeyboardShowing = isKeyboardShowing
                            onKeyboardVisibilityChangeListener.invoke(isKeyboardShowing)
                            this@KeyboardManager.contentHeight = contentHeight
                        }
                    }
                }

                // addOnGlobalLayoutListener throws IllegalStateException when the observer is no
                // longer alive; the exception is only printed.
                try {
                    viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
                } catch(e: IllegalStateException) {
                    e.printStackTrace()
                }
            } ?: run {
                Log.w(TAG, "viewTreeObserver is null")
                return
            }
        }

    }

    /**
     * Removes the listener stored by register, reaching the observer through the dialog's window
     * again at call time.
     */
    fun unregister() {
        dialog.window?.decorView?.viewTreeObserver?.also { viewTreeObserver ->
            viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        }
    }
}
