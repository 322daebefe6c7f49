/*
 * Collects the display cutout's safe insets and the cutout rectangles that lie outside those
 * insets for an activity in immersive mode, then passes them to a web page. init decides immersive
 * mode from system bar visibility, installs an insets listener on the root view and runs it once
 * with the decor view's current insets, so cutoutInfo is filled without waiting for the next
 * insets dispatch. sendCutoutInfoToWeb reads the shared immersiveMode flag and cutoutInfo, so it
 * does nothing until init has run in immersive mode and the listener has fired. Subclasses supply
 * the JavaScript function name and argument text and react to each cutout seen.
 */
package com.zalvovan.uiview.internal.template

import android.annotation.TargetApi
import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.DisplayCutout
import android.view.View
import android.view.WindowInsets
import android.webkit.ValueCallback
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.uiview.internal.util.ViewUtil

@TargetApi(Build.VERSION_CODES.P)
abstract class BaseCutoutManager(private val activity: Activity) {

    /**
     * The rootView and webView arguments are dropped here, so callers still have to call init and
     * sendCutoutInfoToWeb themselves.
     */
    constructor(activity: Activity, rootView: View?, webView: WebView?) : this(activity)

    data class CutoutInfo(
        val screenOrientation: Int,
        val safeInsetTop: Int,
        val safeInsetBottom: Int,
        val safeInsetLeft: Int,
        val safeInsetRight: Int,
        val boundingRect: ArrayList<Rect>
    )

    companion object {
        private val TAG: String = BaseCutoutManager::class.java.name
    }

    protected fun getActivity(): Activity = activity

    /**
     * Stays null until the insets listener runs, and is replaced with a new object on every insets
     * dispatch.
     */
    var cutoutInfo: CutoutInfo? = null

    private var immersiveMode = false

    fun init(rootView: View?) {

        // DisplayCutout only exists from API 28, so older devices leave cutoutInfo null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }

        val visibility = ViewUtil.getSystemBarsVisibility(activity.window)
        // Immersive mode counts only when both values of the returned pair are false; otherwise no
        // listener is installed and sendCutoutInfoToWeb stays inactive.
        immersiveMode = !visibility.first && !visibility.second
        if (!immersiveMode) {
            Log.d(TAG, "init : not ImmersiveMode")
            return
        }
        rootView.let { rootView ->

            if (rootView == null) {
                Log.d(TAG, "init : rootView is null")
                return
            }

            Log.d(TAG, "init")

            val listener = object : View.OnApplyWindowInsetsListener {
                override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {

                    if (insets == null) {
                        Log.d(TAG, "onApplyWindowInsets : WindowInsets is null")
                        return insets
                    }
                    val displayCutout = insets.displayCutout
                    if (displayCutout == null) {
                        Log.d(TAG, "onApplyWindowInsets : displayCutout is null")
                        return insets
                    }
                    val safeInsetTop = displayCutout.safeInsetTop
                    val safeInsetBottom = displayCutout.safeInsetBottom
                    val safeInsetLeft = displayCutout.safeInsetLeft
                    val safeInsetRight = displayCutout.safeInsetRight
                    Log.d(TAG, "safeInsets(original): ${safeInsetLeft}, ${safeInsetTop}, ${safeInsetRight}, ${safeInsetBottom}")

                    // Runs before cutoutInfo is replaced, so a subclass reading cutoutInfo here
                    // still sees the previous value.
                    onChangedCutout(displayCutout)

                    val displayMetrics = DisplayMetrics()
                    // Real metrics cover the whole display, including system bar areas, which is
                    // the frame the bounding rects are given in.
                    if (Build.VERSION.SDK_INT >= 30) {
                        val display = getActivity().display
                        display?.getRealMetrics(displayMetrics)
                    } else {
                        val wm = getActivity().windowManager
                        wm.defaultDisplay.getRealMetrics(displayMetrics)
                    }

                    val rectList = arrayListOf<Rect>()
                    displayCutout.boundingRects?.let { rects ->
                        for (rect in rects) {
                            // Example: with safeInsetTop 100, a rect whose bottom is 90 is skipped
                            // and one whose bottom is 120 is kept. With heightPixels 2400 and
                            // safeInsetBottom 80, a rect whose top is 2330 (at or below 2320) is
                            // skipped. Rects on the left or right edge usually pass both checks.
                            when {
                                // 상단에 여백이 있으면 rect가 있는 영역은 skip
                                safeInsetTop != 0 && safeInsetTop >= rect.bottom -> {
                                    Log.d(TAG, "skip top bounding rect")
                                }
                                // 하단에 여백이 있으면 rect가 있는 영역은 skip
                                safeInsetBottom != 0 && displayMetrics.heightPixels - safeInsetBottom <= rect.top -> {
                                    Log.d(TAG, "skip bottom bounding rect")
                                }
                                else -> {
                                    rectList.add(rect)
                                }
                            }
                        }
                    }


                    // The value is one of the Configuration orientation constants at the moment
                    // the insets arrive.
                    val screenOrientation = getActivity().resources.configuration.orientation
                    cutoutInfo = CutoutInfo(screenOrientation, safeInsetTop, safeInsetBottom, safeInsetLeft, safeInsetRight, rectList)

                    return insets
                }
            }
            // The listener otherwise fires only on the next dispatch, so it is run once now with
            // the decor view's insets.
            activity.window?.decorView?.rootWindowInsets?.let { listener.onApplyWindowInsets(rootView, it) }
            // This replaces any listener already on rootView. The insets are returned unchanged,
            // so nothing is consumed for child views.
            rootView.setOnApplyWindowInsetsListener(listener);
        }
    }

    abstract fun onChangedCutout(displayCutout: DisplayCutout)

    /**
     * 웹의 CutoutFunction 이름
     *
     * @return 웹에서 만들어지는 Cutout 관련 javascript 함수
     */
    abstract fun getJsCutoutFunctionName(): String?

    /**
     * 웹의 CutoutFunction Parameter
     *
     * @return 웹에서 만들어지는 Cutout 관련 javascript 함수의 파라미터
     */
    abstract fun getJsCutoutFunctionParam(): String?

    fun sendCutoutInfoToWeb(webView: WebView?) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }

        webView.let { wv ->
            if (wv == null) {
                Log.d(TAG, "webview is null")
                return
            }

            if (!immersiveMode) {
                Log.d(TAG, "sendCutoutInfoToWeb : not ImmersiveMode")
                return
            }

            cutoutInfo.let { info ->
                if (info == null) {
                    Log.d(TAG, "sendCutoutInfoToWeb : cutoutInfo is null")
                    return
                }
                if (getJsCutoutFunctionName() == null) {
                    Log.d(TAG, "jsCutoutFunctionName is null")
                    return
                }

                // The page is first asked whether the name refers to a function, so that calling
                // an undefined name is avoided.
                wv.evaluateJavascript(
                    "typeof ${getJsCutoutFunctionName()}",
                    object : ValueCallback<String> {
                        override fun onReceiveValue(retValue: String?) {
                            // evaluateJavascript reports the result as a JSON value, so a string
                            // result keeps its quotes, as in "\"function\"".
                            if (retValue.isNullOrEmpty() || retValue.equals("\"function\"", true).not()) {
                                Log.d(TAG, "not defined Cutout function")
                                return
                            }

                            // The parameter text is placed between the parentheses as it is, so it
                            // must be valid JavaScript; a null parameter gives a call with no
                            // arguments.
                            wv.evaluateJavascript(
                                "${getJsCutoutFunctionName()}(${getJsCutoutFunctionParam() ?: ""})",
                                null
                            )
                        }
                    }
                )
            }
        }
    }
}
