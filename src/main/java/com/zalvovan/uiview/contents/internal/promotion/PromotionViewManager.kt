/*
 * Shows a series of promotion pages, with one WebView per promotion stacked in a shared frame. The
 * controller's promotionIndex chooses which WebView acts as the active webView. nextWebView
 * destroys the current page, advances the index and refreshes the title, bars, error view and
 * scroll arrow for the next page. A scroll arrow in the bottom layout hints that a page can
 * scroll, and the first downward scroll hides it. Pages close the promotion through a JavaScript
 * bridge, which posts the close to the handler.
 */
package com.zalvovan.uiview.contents.internal.promotion

import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.webkit.NMJavascriptInterface
import com.zalvovan.uiview.internal.webkit.NMWebView
import com.zalvovan.util.Utils
import com.zalvovan.webview.R

internal class PromotionViewManager(
    private val promotionController: PromotionController,
    config: WebViewConfig.Value
) : ViewManager(promotionController, config) {

    companion object {
        private val TAG = PromotionViewManager::class.java.name
    }

    private val currentPromotion: PromotionData?
        get() = promotionController.currentPromotion

    private val promotionList: List<PromotionData>?
        get() = promotionController.promotionList

    /**
     * Built on first access with one WebView per promotion present at that moment. Later changes
     * to promotionList do not change the count, so WebView i matches promotion i only while the
     * list stays the same.
     */
    private val webViewList: ArrayList<NMWebView> by lazy {
        ArrayList<NMWebView>().apply {
            for (i in 0 until (promotionList?.size ?: 0)) {
                add(NMWebView(controller.activity))
            }
        }
    }

    /**
     * Returns null once promotionIndex reaches the list size. For example, with 3 promotions an
     * index of 3 yields null, and nextWebView relies on this to report that no page is left.
     */
    override val webView: WebView?
        get() = if (promotionController.promotionIndex < webViewList.size) {
            webViewList[promotionController.promotionIndex]
        } else {
            null
        }

    private val currentWebView: NMWebView?
        get() = webView as? NMWebView

    private val scrollArrow: ImageView by lazy {
        ImageView(activity)
    }

    override val useNotShowToday: Boolean
        get() = currentPromotion?.useNotShowToday ?: false

    override fun onClickClose(): Boolean {
        return promotionController.onClickClose()
    }

    override fun initCustomViews(customViewInfoList: Map<String, View>?) {
        initWebViews()
        setupScrollArrow()
    }

    override fun onClickErrorView(
        parentView: ViewGroup?,
        iconView: ImageView?,
        messageView: TextView?
    ): Boolean {

        return promotionController.onClickErrorView()
    }

    /**
     * The old page is destroyed before the index moves, because after the increment currentWebView
     * refers to the next page. When no page follows, the index is still incremented and false is
     * returned, and webView stays null from then on.
     */
    fun nextWebView(): Boolean {
        destroyCurrentWebView()

        promotionController.promotionIndex++
        val webView = currentWebView
        if (webView != null) {
            webView.visibility = View.VISIBLE
            changeViewStatus()
            return true
        }
        return false
    }

    override fun onOrientationChanged(orientation: Int) {
        super.onOrientationChanged(orientation)
        syncScrollArrow()
    }

    private fun initWebViews() {
        // If the frame is not found, no WebView is attached or loaded.
        val webViewFrame = findView(R.id.nm_webview_webview_frame) as FrameLayout?
        if (webViewFrame != null) {
            webViewFrame.removeAllViews()

            for (i in 0 until (promotionList?.size ?: 0)) {
                val promotion = promotionList?.get(i)
                val webView = webViewList[i]
                // Each view is inserted at position 0, so each later promotion goes beneath the
                // earlier ones and the first promotion is drawn on top.
                webViewFrame.addView(
                    webView,
                    0,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
                // Only the first page starts visible. The others load in the background until
                // nextWebView reveals them.
                if (i != 0) {
                    webView.visibility = View.INVISIBLE
                }

                webView.setOnScrollChangeListenerCompat(object : NMWebView.OnScrollChangeListener {
                    override fun onScrollChange(
                        v: NMWebView,
                        scrollX: Int,
                        scrollY: Int,
                        oldScrollX: Int,
                        oldScrollY: Int
                    ) {
                        Log.d(
                            TAG,
                            "onScrollChange : " + scrollX + ", " + scrollY + ", " + oldScrollX + ", " + oldScrollY
                        )
                        // Only a downward scroll (scrollY growing) hides the arrow. Scrolling back
                        // up does not bring it back; only syncScrollArrow shows it again.
                        if (scrollY > oldScrollY) {
                            Log.d(TAG, "onScrollChange hideScrollArrow")
                            hideScrollArrow()
                        }
                    }
                })

                webView.webViewClient = controller.webViewClient
                webView.webChromeClient = controller.webChromeClient
                webView.addJavascriptInterface(
                    PromotionCloseBridge(webView, promotionController),
                    "native"
                )

                val extraUserAgent = config.extraUserAgent
                if (extraUserAgent != null) {
                    val settings = webView.settings
                    if (settings != null) {
                        // The extra agent is appended to the existing user agent, separated by a
                        // space.
                        settings.userAgentString = settings.userAgentString + " " + extraUserAgent
                    }
                }

                // A missing promotion loads an empty URL instead of failing.
                webView.loadUrl(promotion?.url ?: "")
            }

            // After the loop, webView is the page at promotionIndex, so this logs that page's
            // agent.
            Log.i(TAG, "UserAgent: " + webView?.settings?.userAgentString)
        }
    }

    private fun setupScrollArrow() {
        val layoutParams = FrameLayout.LayoutParams(
            Utils.dpToPixel(45f, activity),
            Utils.dpToPixel(45f, activity)
        )
        layoutParams.bottomMargin = Utils.dpToPixel(6f, activity)
        layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        scrollArrow.layoutParams = layoutParams
        scrollArrow.setImageResource(R.drawable.nm_webview_scroll_arrow)
        scrollArrow.visibility = View.GONE
        scrollArrow.contentDescription =
            localeContext.getString(R.string.nm_webview_scrollable_down)

        // The arrow is first detached from any earlier parent, because addView throws
        // IllegalStateException for a view that already has one. This lets initCustomViews run
        // more than once.
        val bottomLayout = findView(R.id.nm_webview_bottom_top) as ViewGroup?
        if (bottomLayout != null) {
            (scrollArrow.parent as? ViewGroup)?.removeView(scrollArrow)
            bottomLayout.addView(scrollArrow)
        }
    }

    private fun destroyCurrentWebView() {
        currentWebView?.onDestroy()
    }

    /**
     * Updates the shared controls for the page nextWebView has just made current. The error view
     * comes last, after the page settings and arrow state.
     */
    private fun changeViewStatus() {
        controller.onReceivedTitle(webView, webView?.title)
        syncFloatingBack()
        syncControllerBarBackForward()
        toggleRefreshStop(true)
        progressBar?.visibility = View.GONE
        notShowToday?.visibility =
            if (useNotShowToday) View.VISIBLE
            else View.GONE
        configureWebView()
        syncScrollArrow()
        try {
            // A ClassCastException here is only printed, so the page switch still completes.
            setErrorViewVisible(currentWebView?.isError ?: false)
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }

    }

    // The arrow is shown only in landscape, for content other than type 3, while the page is still at the top.
    private fun shouldShowScrollArrow(webView: NMWebView?): Boolean {
        val orientation = currentWebView?.context?.resources?.configuration?.orientation
        return orientation == Configuration.ORIENTATION_LANDSCAPE &&
            currentPromotion?.contentsType != 3 &&
            (currentWebView?.verticalScrollOffset ?: 0) == 0 &&
            webView?.isScrollable ?: false
    }

    fun syncScrollArrow() {
        if (shouldShowScrollArrow(currentWebView)) {
            showScrollArrow()
        } else {
            hideScrollArrow()
        }
    }

    private fun showScrollArrow() {
        // Slides the arrow from 30 pixels above its place over 500 ms. A repeatCount of 1 plays
        // the bounce twice.
        val animation = TranslateAnimation(0f, 0f, -30f, 0f)
        animation.repeatCount = 1
        animation.duration = 500

        scrollArrow.startAnimation(animation)
        scrollArrow.visibility = View.VISIBLE
    }

    private fun hideScrollArrow() {
        // clearAnimation also stops a bounce that is still running.
        scrollArrow.visibility = View.GONE
        scrollArrow.clearAnimation()
    }

    private inner class PromotionCloseBridge(
        webView: WebView,
        controller: WebViewController
    ) : NMJavascriptInterface(webView, controller) {

        /**
         * The close is posted to the handler so that closePromotion runs on the handler's thread
         * and not on the thread that delivers JavaScript interface calls.
         */
        override fun close() {
            handler.post(Runnable {
                promotionController.closePromotion()
            })
        }
    }
}
