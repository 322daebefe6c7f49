/*
 * Clips the layout's children to a rounded rectangle inset by the padding. It uses a Path that is
 * rebuilt whenever the size, padding or radius changes. Child drawing is wrapped in save and
 * restore so the clip stays local. isRound turns clipping on or off without rebuilding the path.
 */
package com.zalvovan.uiview.internal.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.zalvovan.webview.R

class RoundRelativeLayout : RelativeLayout {
    var radius = 0f
        set(value: Float) {
            field = value
            updatePath()
            invalidate()
        }

    var isRound = true
        set(value: Boolean) {
            field = value
            invalidate()
        }

    constructor(context: Context): this(context, null)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
        initAttributes(attrs, defStyle)
    }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int, defStyleRes: Int): super(context, attrs, defStyle, defStyleRes) {
        initAttributes(attrs, defStyle)
    }

    private val path = Path()
    private val rect = RectF()

    private fun initAttributes(attrs: AttributeSet?, defStyle: Int) {
        // Without XML attributes the radius stays 0, giving square corners.
        attrs ?: return

        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.RoundRelativeLayout, defStyle, 0)
        radius = typedArray.getDimension(R.styleable.RoundRelativeLayout_radius, 0f)

        typedArray.recycle()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Saving first lets restoreToCount drop the clip after the children draw, so later drawing
        // on this canvas is not clipped.
        val count = canvas.save()

        if (isRound) {
            canvas.clipPath(path)
        }
        super.dispatchDraw(canvas)
        canvas.restoreToCount(count)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The real width and height are first known here, so the rectangle must be recomputed.
        updatePath()
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        updatePath()
    }

    // Rebuilds the clip path from the padded bounds and the current radius.
    private fun updatePath() {
        path.reset()
        rect.set(paddingLeft.toFloat(), paddingTop.toFloat(), (width - paddingRight).toFloat(), (height - paddingBottom).toFloat())
        path.addRoundRect(rect, radius, radius, Path.Direction.CW)
        path.close()
    }
}
