/*
 * Sets up a forum popup in an Android activity and sizes its dimmed area to a 16:9 box that fits
 * inside the measured safe area, the margins and any display cutout. Sizing runs when the main
 * views are set up and again on each orientation change, after the content view is rebuilt. Each
 * result is cached per orientation in savedSizes, so a later pass for that orientation skips
 * measuring. The close button is moved around the popup for the same orientation. The keyboard
 * handler stretches the popup height or restores it from the cache.
 */
package com.zalvovan.uiview.contents.internal.forum

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.contents.Forum
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.CutoutManager
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.webview.R

internal class ForumViewManager(controller: WebViewController, config: WebViewConfig.Value) : ViewManager(controller, config) {
    companion object {
        private val TAG = ForumViewManager::class.java.name
    }

    /**
     * Created on first access. The same instance is moved into each rebuilt frame by initWebView.
     */
    override val webView: WebView by lazy { NMWebView(activity) }

    override fun createContentView(): View = inflateView(R.layout.nm_forum)

    /**
     * Cutout changes are ignored, but cutoutInfo from this manager is still read by getCutoutSize
     * when sizing.
     */
    override val cutoutManager: BaseCutoutManager by lazy {
        object : CutoutManager(activity, this@ForumViewManager, config) {
            override fun onChangedCutout(cutout: DisplayCutout) {
                // The forum popup does not react to cutout changes.
            }
        }
    }
    /**
     * Keyed by a Configuration orientation constant; holds the dimmed layout's width and height in
     * pixels. Entries are written only after a measurement and are never cleared.
     */
    internal val savedSizes = HashMap<Int, Pair<Int, Int>>()

    /**
     * Shared by every measureView call. Clearing it in one listener cancels delayed callbacks
     * queued by any other.
     */
    internal val handler = Handler(Looper.getMainLooper())
    private fun measureView(view: View, callback: (width: Int, height: Int) -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Each layout pass restarts the 100 ms delay, so the callback fires once layout
                // has been quiet that long. The listener then removes itself, so it reports at
                // most once.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        callback(view.width, view.height)
                }, 100)
            }
        })
    }

    /**
     * If any of the three views or the margin params is missing, this logs and returns, and
     * safeArea is never made visible.
     */
    private fun applyPopupSize(orientation: Int) {
        val safeArea = safeArea ?: run {
            Log.e(TAG, "safeArea is null")
            return
        }
        val dimmedLayout = dimmedLayout ?: run {
            Log.e(TAG, "dimmedLayout is null")
            return
        }
        val dimmedParams = (dimmedLayout.layoutParams as? ViewGroup.MarginLayoutParams) ?: run {
            Log.e(TAG, "dimmedLayout layoutParams is null")
            return
        }

        Log.d(TAG, "orientation : $orientation")
        // A cached size is applied at once and skips measuring.
        savedSizes[orientation]?.let {
            Log.d(TAG, "savedSize : $it")
            dimmedParams.width = it.first
            dimmedParams.height = it.second
            dimmedLayout.layoutParams = dimmedParams
            safeArea.visibility = View.VISIBLE
            return
        }

        val typedValue = TypedValue()
        try {
            activity.resources?.getValue(R.dimen.nm_forum_popup_percent, typedValue, true)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        // Fraction of the parent's short side that the popup may take.
        val percent = typedValue.float

        measureView(safeArea) { parentWidth, parentHeight ->
            val isPort = (orientation == Configuration.ORIENTATION_PORTRAIT)

            val cutoutSize = getCutoutSize(orientation)
            val cutoutLongSize = cutoutSize.first
            val cutoutShortSize = cutoutSize.second

            val parentLongSize: Int
            val parentShortSize: Int
            if (parentWidth > parentHeight) {
                parentLongSize = parentWidth
                parentShortSize = parentHeight
            } else {
                parentLongSize = parentHeight
                parentShortSize = parentWidth
            }
            Log.d(TAG, "parentSize : $parentLongSize, $parentShortSize")

            // Example, portrait 1080x1920, percent 0.9, no cutout: short = min(972, 1080) = 972,
            // long = 972*16/9 = 1728.
            val childShortSizePercent = (parentShortSize * percent).toInt()
            val childShortSizeCutout = parentShortSize - cutoutShortSize * 2
            val childShortSize = Math.min(childShortSizePercent, childShortSizeCutout)
            var childLongSize = childShortSize * 16 / 9

            var margin = WebViewUtil.getDimensionPx(activity, R.dimen.nm_forum_margin)
            // Leaves room on the long axis for the close button plus the cutout inset. It replaces
            // the plain margin only when it is larger.
            val cutoutMargin = WebViewUtil.getDimensionPx(activity, R.dimen.nm_forum_close_button_size) + cutoutLongSize + WebViewUtil.getDimensionPx(activity, R.dimen.nm_forum_close_button_margin)
            val log = if (cutoutMargin > margin) {
                margin = cutoutMargin
                "(cutout)"
            } else {
                ""
            }
            Log.d(TAG, "margin$log : $margin")

            var childShortSizeFit = childShortSize
            // Example, landscape 1920x1080 with margin 120: 1728 + 240 = 1968 > 1920, so long
            // becomes 1680 and short becomes 1680*9/16 = 945.
            if (childLongSize + margin * 2 > parentLongSize) {
                Log.d(TAG, "childSize is over")
                childLongSize = parentLongSize - margin * 2
                childShortSizeFit = childLongSize * 9 / 16
            }
            Log.d(TAG, "childSize : $childLongSize, $childShortSizeFit")

            // Portrait puts the long side vertically; landscape puts it horizontally.
            dimmedParams.width = if (isPort) childShortSizeFit else childLongSize
            dimmedParams.height = if (isPort) childLongSize else childShortSizeFit
            savedSizes[orientation] = Pair(dimmedParams.width, dimmedParams.height)
            dimmedLayout.layoutParams = dimmedParams
            safeArea.visibility = View.VISIBLE
        }
    }

    /**
     * Returns the cutout inset along the screen's long axis first and along its short axis second.
     * In portrait the top/bottom inset counts as long-axis. Without cutout info it returns (0, 0).
     */
    private fun getCutoutSize(orientation: Int): Pair<Int, Int> {
        val size = cutoutManager?.cutoutInfo?.let {
            val longSize = Math.max(it.safeInsetLeft, it.safeInsetRight)
            val shortSize = Math.max(it.safeInsetTop, it.safeInsetBottom)
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                Pair(shortSize, longSize)
            } else {
                Pair(longSize, shortSize)
            }
        } ?: Pair(0, 0)
        // Logs only when both insets are nonzero.
        if (size.first != 0 && size.second != 0) {
            Log.d(TAG, "cutout : $size")
        }
        return size
    }

    /**
     * Portrait puts the button above the popup's right edge; landscape puts it to the popup's
     * right, aligned with its top. The other orientation's rules are removed because the params
     * object keeps rules from earlier calls.
     */
    private fun updateCloseButtonPosition(orientation: Int) {
        val closeButton = closeButton ?: run {
            Log.e(TAG, "closeButton is null")
            return
        }
        val params = (closeButton.layoutParams as? RelativeLayout.LayoutParams)?.apply {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                addRule(RelativeLayout.ABOVE, R.id.nm_webview_dimmed_area)
                addRule(RelativeLayout.ALIGN_RIGHT, R.id.nm_webview_dimmed_area)
                removeRule(RelativeLayout.RIGHT_OF)
                removeRule(RelativeLayout.ALIGN_TOP)
            } else {
                addRule(RelativeLayout.RIGHT_OF, R.id.nm_webview_dimmed_area)
                addRule(RelativeLayout.ALIGN_TOP, R.id.nm_webview_dimmed_area)
                removeRule(RelativeLayout.ABOVE)
                removeRule(RelativeLayout.ALIGN_RIGHT)
            }
        }
        closeButton.layoutParams = params
    }

    /**
     * Falls back to landscape when resources or configuration are unavailable.
     */
    private fun currentOrientation() = activity.resources?.configuration?.orientation ?: Configuration.ORIENTATION_LANDSCAPE

    // View Init

    override fun initClose(closeButton: Button?) {
        super.initClose(closeButton)
        updateCloseButtonPosition(currentOrientation())
    }

    override fun initFloatingBack(floatingBackButton: Button?) {
        floatingBackButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.v(TAG, "User Click : floatingBackButton")
                // Back steps through web history first and closes the controller only when there
                // is none.
                if (webView?.canGoBack() == true) {
                    webView?.goBack()
                } else {
                    controller.close()
                }
            }
        })
    }

    override fun initMain(safeArea: ViewGroup?, dimmedLayout: ViewGroup?, mainLayout: ViewGroup?) {
        super.initMain(safeArea, dimmedLayout, mainLayout)
        applyPopupSize(currentOrientation())
    }

    override fun initNotShowToday(notShowTodayLayout: ViewGroup?, notShowTodayBox: CheckBox?, notShowTodayText: TextView?) {
        super.initNotShowToday(notShowTodayLayout, notShowTodayBox, notShowTodayText)
        // The "not show today" row stays visible only for Forum.Intro contents.
        if (controller.contents !is Forum.Intro) {
            notShowTodayLayout?.visibility = View.GONE
        }
    }

    override fun initWebView(webView: WebView?) {
        super.initWebView(webView)
        (webView?.parent as? ViewGroup)?.removeView(webView)
        (findView(R.id.nm_webview_webview_frame) as? ViewGroup)?.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onKeyboardVisibilityChanged(visibility: Boolean) {
        dimmedLayout?.run {
            layoutParams?.run {
                // With the keyboard shown the popup takes full height. Once hidden, it returns to
                // the cached height for the current orientation, or to WRAP_CONTENT if nothing is
                // cached.
                height = if (visibility) {
                    ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    savedSizes[currentOrientation()]?.second ?: ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
            // Reassigning the params makes the layout apply the new height.
            dimmedLayout?.layoutParams = layoutParams
        }
    }

    override fun onOrientationChanged(orientation: Int) {
        // Rebuilds the views before sizing, so sizing and button rules apply to the new layout. A
        // cached size for this orientation is reused without measuring.
        setContentView()
        applyPopupSize(orientation)
        updateCloseButtonPosition(orientation)
    }
}
