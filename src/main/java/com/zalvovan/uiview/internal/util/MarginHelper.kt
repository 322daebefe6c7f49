/*
 * Wraps one view for margin changes. with() makes a new wrapper on every call, while the saved
 * margins live in a shared WeakHashMap keyed by the view. Every wrapper of a view therefore sees
 * the same entry, and the entry goes once the view is collected. Every method does nothing when
 * the view's layout params are not margin params.
 */
package com.zalvovan.uiview.internal.util

import android.os.Build
import android.view.DisplayCutout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import java.util.WeakHashMap

/**
 * Saves and restores a view's margins: the origin margins (those of its layout) and the current
 * ones (those in use before a temporary change such as the keyboard). The first use of a view
 * takes its margins then as the origin.
 */
internal class MarginHelper private constructor(private val view: View) {
    private class Margins(val left: Int, val top: Int, val right: Int, val bottom: Int)

    private class Saved(var origin: Margins, var current: Margins? = null)

    private val params: ViewGroup.MarginLayoutParams?
        get() = view.layoutParams as? ViewGroup.MarginLayoutParams

    /**
     * Reading this creates the entry on first access, taking the margins at that moment as the
     * origin; later reads return the same entry.
     */
    private val saved: Saved?
        get() = params?.let { savedMargins.getOrPut(view) { Saved(read(it)) } }

    private fun read(params: ViewGroup.MarginLayoutParams) =
        Margins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin)

    private fun apply(margins: Margins) {
        val params = params ?: return
        params.setMargins(margins.left, margins.top, margins.right, margins.bottom)
        // The params are set back on the view so the changed margins take effect in the next
        // layout.
        view.layoutParams = params
    }

    fun saveOriginMargin() {
        val params = params ?: return
        saved?.origin = read(params)
    }

    fun restoreOriginMargin() {
        saved?.let { apply(it.origin) }
    }

    fun saveCurrentMargin() {
        val params = params ?: return
        saved?.current = read(params)
    }

    fun restoreCurrentMargin() {
        saved?.current?.let { apply(it) }
    }

    fun addMargin(left: Int, top: Int, right: Int, bottom: Int) {
        val params = params ?: return
        // Adds to the margins in use now, not to the origin: top 10 plus 20 gives 30, and a second
        // identical call gives 50.
        apply(Margins(params.leftMargin + left, params.topMargin + top, params.rightMargin + right, params.bottomMargin + bottom))
    }

    /**
     * Puts the cutout's safe inset on the given sides (Gravity.LEFT, TOP, RIGHT, BOTTOM) on top of
     * the origin margins; the other sides get their origin margins back.
     */
    fun onChangedCutout(cutout: DisplayCutout, vararg gravities: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        val origin = saved?.origin ?: return
        // Example: with origin top 10, cutout inset top 80 and gravities TOP only, the top margin
        // becomes 90, and the other sides go back to their origin values.
        apply(Margins(
            origin.left + if (Gravity.LEFT in gravities) cutout.safeInsetLeft else 0,
            origin.top + if (Gravity.TOP in gravities) cutout.safeInsetTop else 0,
            origin.right + if (Gravity.RIGHT in gravities) cutout.safeInsetRight else 0,
            origin.bottom + if (Gravity.BOTTOM in gravities) cutout.safeInsetBottom else 0))
    }

    companion object {
        private val savedMargins = WeakHashMap<View, Saved>()

        fun with(view: View) = MarginHelper(view)
    }
}
