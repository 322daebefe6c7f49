/*
 * Adds a 48dp back button to a web view screen, which steps back through the WebView history when
 * there is a page to return to. initCustomViews creates the button hidden. syncTitleBarBack then
 * shows or hides it on each keyboard change, and may also hide the title bar. The cutout manager
 * shifts the button right when the display has a left inset.
 */
package com.zalvovan.uiview.gamereview

import android.graphics.Color
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.zalvovan.gamereview.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.CutoutManager
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.util.Utils

internal class OpinionViewManager(
    controller: WebViewController,
    config: WebViewConfig.Value,
    private val showBackWithoutTitleBar: Boolean
) : ViewManager(controller, config) {

    companion object {
        private val dimBackgroundColor = Color.parseColor("#e5e5e5")
    }

    /**
     * Created lazily on first use, so it needs a live activity before initCustomViews reads it.
     */
    private val titleBarBack by lazy { Button(activity) }

    override fun initCustomViews(views: Map<String, View>?) {
        super.initCustomViews(views)

        titleBarBack.apply {
            layoutParams = ViewGroup.LayoutParams(
                Utils.dpToPixel(48f, activity),
                Utils.dpToPixel(48f, activity)
            )
            // Starts hidden, and only syncTitleBarBack makes it visible.
            visibility = View.GONE

            // The same condition in initTitleBar picks the dimmed colours, so the button and the
            // bar match.
            if (config.useDim && !config.useTitleBar) {
                setBackgroundResource(R.drawable.nm_gamereview_opinion_dimmed_back_button)
            } else {
                setBackgroundResource(R.drawable.nm_gamereview_opinion_back_button)
            }

            setOnClickListener {
                // Does nothing when there is no history, so the first page is never left through
                // this button.
                if (webView?.canGoBack() == true) {
                    webView?.goBack()
                }
            }
        }

        (safeArea?.getChildAt(0) as? ViewGroup)?.addView(titleBarBack, 0)
    }

    override fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, tempImageView: View?) {
        super.initTitleBar(titleBar, titleText, tempImageView)

        if (config.useDim && !config.useTitleBar) {
            tempImageView?.setBackgroundColor(dimBackgroundColor)
            titleBar?.setBackgroundColor(dimBackgroundColor)
            titleText?.setTextColor(Color.BLACK)
        }
    }

    override fun onKeyboardVisibilityChanged(isOpen: Boolean) {
        super.onKeyboardVisibilityChanged(isOpen)
        syncTitleBarBack(isOpen)
    }

    /**
     * Shows both the bar and the button only when the WebView can go back and the keyboard is
     * closed. With the default false, callers that don't pass a keyboard state treat it as closed.
     */
    fun syncTitleBarBack(isKeyboardOpen: Boolean = false) {
        if (config.useTitleBar || showBackWithoutTitleBar) {
            webView?.run {
                if (canGoBack() && !isKeyboardOpen) {
                    this@OpinionViewManager.titleBar?.visibility = View.VISIBLE
                    titleBarBack.visibility = View.VISIBLE
                    // Returns early so the hiding steps below don't undo what was just shown.
                    return
                }
            }
        }

        // A title bar the config asks for stays visible, and only the button is hidden.
        if (!config.useTitleBar) {
            titleBar?.visibility = View.GONE
        }
        titleBarBack.visibility = View.GONE
    }

    override val cutoutManager: BaseCutoutManager by lazy {
        object : CutoutManager(activity, this@OpinionViewManager, config) {
            override fun onChangedCutout(displayCutout: DisplayCutout) {
                super.onChangedCutout(displayCutout)
                // Keep the floating back button clear of the cutout's left inset
                if (showBackWithoutTitleBar && !config.useDim) {
                    val params = titleBarBack.layoutParams as? ViewGroup.MarginLayoutParams
                    params?.leftMargin = displayCutout.safeInsetLeft
                    titleBarBack.layoutParams = params
                }
            }
        }
    }
}
