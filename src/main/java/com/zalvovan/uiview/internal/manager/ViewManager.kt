/*
 * Builds and wires the WebView screen, inflating a dimmed or plain layout according to
 * config.useDim and reading every child view through getters that call findView on each access.
 * The init overrides attach click listeners and set visibility and colors from
 * WebViewConfig.Value, sending navigation to the WebView and close, do-not-show-today and client
 * objects to the WebViewController. Subclasses can take over close and error-view clicks by
 * returning true from onClickClose or onClickErrorView. In dim mode only,
 * onKeyboardVisibilityChanged and onOrientationChanged rewrite margins, visibility and the border
 * drawable, recording margins through MarginHelper between the two.
 */
package com.zalvovan.uiview.internal.manager

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.util.MarginHelper
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewUtil
import com.zalvovan.uiview.internal.view.RoundRelativeLayout
import com.zalvovan.util.Utils
import com.zalvovan.webview.R

/**
 * WebView 화면의 뷰를 관리하는 ViewManager
 */
internal open class ViewManager(controller: WebViewController, config: WebViewConfig.Value) :
    BaseViewManager(controller, config) {

    companion object {

        /**
         * The fully qualified class name, used as the tag for every log call in this class.
         */
        private val TAG: String = ViewManager::class.java.name
    }

    /**
     * Lazy, so the CutoutManager is built on first access rather than during construction.
     */
    override val cutoutManager: BaseCutoutManager by lazy {
        CutoutManager(activity, this, config)
    }

    /**
     * No custom views are provided, and initCustomViews below does nothing with its map.
     */
    override val customViews: Map<String, View>? = null

    /*
     * override CONTENT VIEW
     */

    /**
     * webview view 생성.
     * @return View - 생성한 webview view
     */
    override fun createContentView(): View = inflateView(
        if(config.useDim) R.layout.nm_webview_dimmed else R.layout.nm_webview
    )

    /**
     * Tints the dimmed layout's background with strokeColor using SRC_ATOP, so only the drawable's
     * opaque pixels take the color; Color.parseColor throws IllegalArgumentException if
     * strokeColor is not a parseable color string.
     */
    private fun applyDimmedColor() {
        dimmedLayout?.run {
            background?.run {
                setColorFilter(Color.parseColor(config.strokeColor), PorterDuff.Mode.SRC_ATOP)
            }
        }
    }

    /* initialize */
    override fun initClose(button: Button?) {
        // 닫기 버튼
        button?.setOnClickListener {
            Log.d(TAG, "User Click : closeButton")
            // The controller closes the screen only when the subclass hook does not report the
            // click as handled.
            if (!onClickClose()) {
                controller.close()
            }
        }
    }

    /**
     * Hook for subclasses; returning true suppresses the default controller.close().
     */
    protected open fun onClickClose(): Boolean {
        return false
    }

    override fun initControllerBar(
        controllerBar: ViewGroup?
        , back: View?
        , forward: View?
        , refresh: View?
        , stop: View?
        , browser: View?
        , share: View?
    ) {
        // '뒤로' 버튼
        back?.setOnClickListener {
            Log.d(TAG, "User Click : backButton")
            // Going back is attempted only when the WebView has history, so a tap on the first
            // page does nothing.
            if (webView?.canGoBack() == true) {
                webView?.goBack()
            }
        }

        // '앞으로' 버튼
        forward?.setOnClickListener {
            Log.d(TAG, "User Click : forwardButton")
            if (webView?.canGoForward() == true) {
                webView?.goForward()
            }
        }

        // '새로고침' 버튼
        refresh?.setOnClickListener {
            Log.v(TAG, "User Click : refreshButton")
            webView?.reload()

            // Refresh and stop swap places: starting a reload shows stop, and the stop handler
            // below swaps them back.
            refresh.visibility = View.GONE
            stop?.visibility = View.VISIBLE
        }

        // '중단' 버튼
        stop?.setOnClickListener {
            Log.v(TAG, "User Click : stopButton")
            webView?.stopLoading()

            stop.visibility = View.GONE
            refresh?.visibility = View.VISIBLE
        }

        // '브라우저에서 열기' 버튼
        browser?.setOnClickListener {
            Log.v(TAG, "User Click : browserButton")
            // The current URL may be null here and is passed on unchanged.
            WebViewDeepLinkUtil.startDeepLink(activity, webView?.url)
        }

        share?.setOnClickListener {
            Log.d(TAG, "User Click : shareButton")

            val currentUrl = webView?.url
            // A null or empty URL ends the click without sharing, only logging a warning.
            if (currentUrl == null || currentUrl.isEmpty()) {
                Log.w(TAG, "share: currentUrl is null")
                return@setOnClickListener
            }

            with(activity) {
                WebViewUtil.share(this, currentUrl)
            }
        }

        // Control bar가 상시 보여지는 설정인 경우
        if (config.useControllerBar) {
            controllerBar?.visibility = View.VISIBLE
            // '뒤로' & '앞으로' 버튼 동기화 (활성/비활성)
            syncControllerBarBackForward()

            // Browser and share stay in the bar but are enabled or disabled according to
            // controllerBarConfig.
            browser?.isEnabled = config.controllerBarConfig.useBrowser
            share?.isEnabled = config.controllerBarConfig.useShare
            toggleRefreshStop(false)
        } else {
            // Without useControllerBar the whole bar is hidden, although its listeners are still
            // attached above.
            controllerBar?.visibility = View.GONE
        }
    }

    /**
     * Hook for subclasses; returning true replaces the default reload on error-view taps.
     */
    protected open fun onClickErrorView(
        errorLayout: ViewGroup?
        , errorImage: ImageView?
        , errorText: TextView?
    ): Boolean = false

    override fun initErrorView(errorLayout: ViewGroup?, errorImage: ImageView?, errorText: TextView?) {
        // The localized error text replaces the layout's own text only when it is non-empty.
        localeContext.getString(R.string.nm_uiview_network_error).run {
            if (isNotEmpty()) {
                errorText?.text = this
            }
        }

        // 에러 뷰 클릭 시 reload
        errorLayout?.setOnClickListener {
            Log.v(TAG, "errorView click")
            // A tap on the error view reloads the page unless the subclass hook handled it.
            if (!onClickErrorView(errorLayout, errorImage, errorText)) {
                webView?.reload()
            }
        }
    }

    // 플로팅 '뒤로' 버튼의 하단 여백 설정
    protected fun configureWebView() {
        // The bottom margin is chosen in priority order: do-not-show-today wins over dim, so with
        // both set the margin is 6dp converted to pixels; otherwise one of two dimension resources
        // is used.
        activity.applicationContext.run {
            (floatingBackButton?.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                when {
                    useNotShowToday -> {
                        params.bottomMargin = Utils.dpToPixel(6f, this)
                    }
                    config.useDim -> {
                        params.bottomMargin = WebViewUtil.getDimensionPx(
                            this
                            , R.dimen.nm_webview_dimmed_floating_back_margin
                        )
                    }
                    else -> {
                        params.bottomMargin = WebViewUtil.getDimensionPx(
                            this
                            , R.dimen.nm_webview_floating_back_margin
                        )
                    }
                }

                // Assigning layoutParams back is what makes the view apply the changed margin.
                floatingBackButton?.layoutParams = params
            }
        }
    }

    override fun initFloatingBack(button: Button?) {
        button?.run {
            setOnClickListener {
                Log.v(TAG, "User Click : floatingBackButton")
                if (webView?.canGoBack() == true) {
                    webView?.goBack()
                }
            }

            // The margin is set only when the floating button exists, since configureWebView runs
            // inside button?.run.
            configureWebView()
        }

        // Called even when the button is null.
        syncFloatingBack()
    }

    override fun initMain(mainFrame: ViewGroup?, safeArea: ViewGroup?, dimmedLayout: ViewGroup?) {
        // The parameters are unused; the tint is applied through the dimmedLayout property.
        applyDimmedColor()
    }

    override fun initNotShowToday(notShowToday: ViewGroup?, checkBox: CheckBox?, text: TextView?) {
        notShowToday?.run {
            // The row is visible only when useNotShowToday is true.
            if (useNotShowToday) {
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }

        checkBox?.run {
            setOnClickListener {
                // Every checkbox click calls controller.doNotShowToday(), whatever the new checked
                // state is.
                controller.doNotShowToday()
            }
        }

        text?.run {
            setOnClickListener {
                // Tapping the label forwards the click to the checkbox, so the same handler runs;
                // with no checkbox it does nothing.
                checkBox?.performClick()
            }

            localeContext.getString(R.string.nm_webview_not_show_today).let {
                if (it.isNotEmpty()) {
                    this.text = it
                }
            }
        }

    }

    override fun initProgressBar(bar: ProgressBar?) {
        // The progress bar always starts hidden here.
        bar?.visibility = View.GONE
    }

    override fun initTitleBar(titleBar: ViewGroup?, titleText: TextView?, titleUnderline: View?) {
        titleBar?.visibility = if (config.useTitleBar) View.VISIBLE else View.GONE
        // The title underline uses the same strokeColor as the dimmed tint, with the same parse
        // rule.
        titleUnderline?.setBackgroundColor(Color.parseColor(config.strokeColor))
    }

    override fun initWebView(view: WebView?) {
        view?.run {
            // The WebView gets its clients from the controller, so page and chrome callbacks are
            // handled there.
            webViewClient = controller.webViewClient
            webChromeClient = controller.webChromeClient
        }
    }
    /* //initialize */

    override fun initCustomViews(map: Map<String, View>?) {

    }

    /**
     * 키보드 표시 여부에 따른 화면 뷰 컨트롤
     *
     * @param keyboardVisible 키보드 표시 유무
     */
    override fun onKeyboardVisibilityChanged(keyboardVisible: Boolean) {
        // Keyboard changes adjust the layout only in dim mode.
        if (!config.useDim) {
            Log.v(TAG, "not use dim")
            return
        }

        for (view in arrayOf(safeArea, dimmedLayout)) {
            view ?: continue

            if (keyboardVisible) {
                // The safe area and dimmed layout margins go through MarginHelper before their
                // vertical margins are zeroed, and the keyboard-hidden branch restores them
                // through the same helper.
                val marginHelper = MarginHelper.with(view)
                marginHelper.restoreCurrentMargin()
                marginHelper.saveCurrentMargin()

                (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    // Only top and bottom margins are cleared; left and right margins stay
                    // unchanged while the keyboard shows.
                    it.topMargin = 0
                    it.bottomMargin = 0
                    view.layoutParams = it
                }
            } else {
                MarginHelper.with(view).restoreCurrentMargin()
            }
        }

        titleBar?.run {
            // The title bar is visible only when the keyboard is hidden and useTitleBar is set,
            // e.g. keyboard hidden with useTitleBar false still gives GONE.
            visibility = if (keyboardVisible || !config.useTitleBar)
                View.GONE
            else
                View.VISIBLE
        }
        closeButton?.run {
            // The close button is hidden while the keyboard is up and shown again afterwards.
            visibility = if (keyboardVisible) View.GONE else View.VISIBLE
        }
        controllerBar?.run {
            visibility = if (keyboardVisible || !config.useControllerBar)
                View.GONE
            else
                View.VISIBLE
        }
        (dimmedLayout as? RoundRelativeLayout)?.run {
            // Rounding is off while the keyboard shows, and the background switches between the
            // full border and the left-right border.
            isRound = !keyboardVisible

            if (!keyboardVisible) {
                setBackgroundResource(R.drawable.nm_webview_border_full)
            } else {
                setBackgroundResource(R.drawable.nm_webview_border_leftright)
            }
            // The tint is applied again because setBackgroundResource installs a new drawable
            // without the earlier color filter.
            applyDimmedColor()
        }
    }

    /**
     * 스크린 회전에 따른 화면 뷰 컨트롤
     *
     * @param orientation 스크린 회전
     */
    override fun onOrientationChanged(orientation: Int) {
        // Orientation changes are handled only in dim mode.
        if (!config.useDim) {
            return
        }

        // If resources are null, the method logs a warning and leaves all margins unchanged.
        val res = activity.resources ?: run {
            Log.w(TAG, "resources is null")
            return
        }

        closeButton?.run {
            (layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                params.topMargin =
                    res.getDimensionPixelSize(R.dimen.nm_webview_dimmed_close_button_margin_top)
                params.rightMargin =
                    res.getDimensionPixelSize(R.dimen.nm_webview_dimmed_close_button_margin_right)

                layoutParams = params
            }

            // The newly applied close-button margins are recorded through
            // MarginHelper.saveOriginMargin.
            MarginHelper.with(this).saveOriginMargin()
        }
        dimmedLayout?.run {
            (layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                params.topMargin = res.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_vertical)
                // Top and bottom share one vertical dimension, and left and right share one
                // horizontal dimension, so the dimmed box gets symmetric insets.
                params.bottomMargin = res.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_vertical)

                params.leftMargin = res.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_horizontal)
                params.rightMargin = res.getDimensionPixelSize(R.dimen.nm_webview_dimmed_margin_horizontal)
                layoutParams = params
            }

            MarginHelper.with(this).saveOriginMargin()
        }
    }

    /*
     * override VIEW
     */
    /** A button to close a [WebView]. */
    override val closeButton: Button?
        get() = findView(R.id.nm_webview_close) as Button?
    /** 하단 컨트롤러 영역 */
    override val controllerBar: ViewGroup?
        get() = findView(R.id.nm_webview_controller) as ViewGroup?
    /** 하단 컨트롤러 버튼 "뒤로" */
    override val controllerBarBack: View?
        get() = findView(R.id.nm_webview_backpressed)
    /** 하단 컨트롤러 버튼 "브라우저에서 열기" */
    override val controllerBarBrowser: View?
        get() = findView(R.id.nm_webview_browser)
    /** 하단 컨트롤러 버튼 "앞으로" */
    override val controllerBarForward: View?
        get() = findView(R.id.nm_webview_forward)
    /** 하단 컨트롤러 버튼 "새로고침" */
    override val controllerBarRefresh: View?
        get() = findView(R.id.nm_webview_refresh)
    /**
     * Like the other view properties, this one runs findView on every access instead of caching
     * the view; errorImage and errorText depend on the error layout's child order (index 0 and 1)
     * and become null if those children are of another type.
     */
    override val controllerBarShare: View?
        get() = findView(R.id.nm_webview_share)
    /** 하단 컨트롤러 버튼 "중단" */
    override val controllerBarStop: View?
        get() = findView(R.id.nm_webview_stop)
    /**
     * Dimmed background area
     */
    override val dimmedLayout: ViewGroup?
        get() = findView(R.id.nm_webview_dimmed_area) as ViewGroup?
    /** 에러 이미지 */
    override val errorImage: ImageView?
        get() = errorLayout?.getChildAt(0) as? ImageView
    /** 에러 텍스트 */
    override val errorText: TextView?
        get() = errorLayout?.getChildAt(1) as? TextView
    /** 접속 에러 일 경우 나타나는 뷰 */
    override val errorLayout: ViewGroup?
        get() = findView(R.id.nm_webview_error_layout) as ViewGroup?
    /** 플로팅 '뒤로' 버튼 */
    override val floatingBackButton: Button?
        get() = findView(R.id.nm_webview_floating_back) as Button?
    /** 메인 프레임 */
    override val mainFrame: ViewGroup?
        get() = findView(R.id.nm_webview_frame) as ViewGroup?
    /** "오늘 하루 보지 않기" */
    override val notShowToday: ViewGroup?
        get() = findView(R.id.nm_webview_not_show_today) as ViewGroup?
    override val notShowTodayCheckBox: CheckBox?
        get() = findView(R.id.nm_webview_not_show_today_checkbox) as CheckBox?
    override val notShowTodayText: TextView?
        get() = findView(R.id.nm_webview_not_show_today_text) as TextView?
    /** 프로그래스 바 */
    override val progressBar: ProgressBar?
        get() = findView(R.id.nm_webview_progressbar) as ProgressBar?
    /** safe area */
    override val safeArea: ViewGroup?
        get() = findView(R.id.nm_webview_safe_area) as ViewGroup?
    /** 타이틀 바 컨트롤 */
    override val titleBar: ViewGroup?
        get() = findView(R.id.nm_webview_titlebar) as ViewGroup?
    override val titleText: TextView?
        get() = findView(R.id.nm_webview_title) as TextView?
    override val titleUnderline: View?
        get() = findView(R.id.nm_webview_title_stroke_view)
    /** 실제 웹 페이지 뷰 */
    override val webView: WebView?
        get() = findView(R.id.nm_webview_webview) as WebView?

}
