/*
 * Turns cutout data into a JSON argument for the page's setCutout script function, and moves the
 * popup's views away from a display cutout. The base class supplies cutoutInfo and calls
 * onChangedCutout. In dim mode that method pads the safe area by whatever inset the existing
 * margins do not already cover. Otherwise MarginHelper offsets each enabled view on its chosen
 * sides, and the cutout info is then pushed to the web view through sendCutoutInfoToWeb.
 */
package com.zalvovan.uiview.internal.manager

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.view.DisplayCutout
import android.view.Gravity
import android.view.ViewGroup
import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.util.MarginHelper
import com.zalvovan.uiview.internal.util.ViewUtil
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

internal open class CutoutManager(
    activity: Activity,
    private val viewManager: BaseViewManager,
    private val config: WebViewConfig.Value
) : BaseCutoutManager(activity) {

    companion object {
        private val TAG = CutoutManager::class.java.name
    }

    private val cutoutFunctionName = "setCutout"

    override fun getJsCutoutFunctionName() = cutoutFunctionName

    /**
     * Returns null when cutoutInfo is unset. Otherwise it returns JSON text with rotation, margin
     * and area keys, with every length passed through ViewUtil.pixelToDp.
     */
    override fun getJsCutoutFunctionParam(): String? {
        cutoutInfo?.let { cutoutInfo ->
            JSONObject().apply {
                put("rotation", cutoutInfo.screenOrientation.toString())
                // CSS-style shorthand in top, right, bottom, left order. Only the horizontal safe
                // insets are carried; top and bottom are always 0px.
                put("margin", "0px ${ViewUtil.pixelToDp(cutoutInfo.safeInsetRight)}px 0px ${ViewUtil.pixelToDp(cutoutInfo.safeInsetLeft)}px")
                JSONArray().apply {
                    (cutoutInfo.boundingRect).forEach {
                        // Each bounding rectangle becomes one string in the same top, right,
                        // bottom, left order.
                        put("${ViewUtil.pixelToDp(it.top)}px ${ViewUtil.pixelToDp(it.right)}px ${ViewUtil.pixelToDp(it.bottom)}px ${ViewUtil.pixelToDp(it.left)}px")
                    }
                    // JSONArray has no put taking a name and a value, so this call resolves to the
                    // enclosing JSONObject and stores the finished array under area.
                    put("area", this)
                }
            }.apply {
                Log.d(TAG, "Cutout JsonString : ${toString()}")
                // Returns from the whole function with the serialized object, so the null return
                // below is reached only when cutoutInfo is null.
                return toString()
            }
        }
        return null
    }

    @TargetApi(Build.VERSION_CODES.P)
    override fun onChangedCutout(cutout: DisplayCutout) {
        Log.d(TAG, "onChangedCutout")
        val safeInsetTop = cutout.safeInsetTop
        val safeInsetBottom = cutout.safeInsetBottom
        val safeInsetLeft = cutout.safeInsetLeft
        val safeInsetRight = cutout.safeInsetRight
        if (config.useDim) {
            val dimLayoutLp = viewManager.dimmedLayout?.layoutParams as? ViewGroup.MarginLayoutParams
            // The inset still uncovered after the view's own margin, clamped at zero. For example,
            // safeInsetLeft 80 with leftMargin 30 gives 50, and with leftMargin 100 it gives 0.
            val correctPaddingLeft = max(safeInsetLeft - (dimLayoutLp?.leftMargin ?: 0), 0)
            val correctPaddingBottom = max(safeInsetBottom - (dimLayoutLp?.bottomMargin ?: 0), 0)

            val closeBtnLp = viewManager.closeButton?.layoutParams as? ViewGroup.MarginLayoutParams
            // Top and right are measured against the close button's margins rather than the dim
            // layout's.
            val correctPaddingTop = max(safeInsetTop - (closeBtnLp?.topMargin ?: 0), 0)
            val correctPaddingRight = max(safeInsetRight - (closeBtnLp?.rightMargin ?: 0), 0)
            viewManager.safeArea?.let { safeArea ->
                MarginHelper.with(safeArea).apply {
                    restoreOriginMargin()
                    addMargin(correctPaddingLeft, correctPaddingTop, correctPaddingRight, correctPaddingBottom)
                    saveCurrentMargin()
                }
            }
        } else {
            // Without dim, each view is offset only on the listed sides. The safe area and close
            // button are handled whenever they exist, regardless of config flags.
            viewManager.safeArea?.let {
                MarginHelper.with(it).onChangedCutout(cutout, Gravity.TOP, Gravity.BOTTOM)
            }

            viewManager.closeButton?.let {
                MarginHelper.with(it).onChangedCutout(cutout, Gravity.RIGHT)
            }

            if (config.useTitleBar) {
                viewManager.titleText?.let {
                    MarginHelper.with(it).onChangedCutout(cutout, Gravity.LEFT, Gravity.RIGHT)
                }
            }

            if (config.useFloatingBackButton) {
                viewManager.floatingBackButton?.let {
                    MarginHelper.with(it).onChangedCutout(cutout, Gravity.LEFT)
                }
            }

            if (config.useNotShowToday) {
                viewManager.notShowToday?.let {
                    MarginHelper.with(it).onChangedCutout(cutout, Gravity.LEFT)
                }
            }

            if (config.useControllerBar) {
                // The controller bar takes the side insets as padding rather than margin, with top
                // and bottom left at zero.
                viewManager.controllerBar?.setPadding(safeInsetLeft, 0, safeInsetRight, 0)
            }
        }

        // The page receives the cutout data only outside dim mode.
        if (config.useDim.not()) {
            sendCutoutInfoToWeb(viewManager.webView)
        }
    }
}
