// Stand-in for CircularProgressView (com.vaibhavlakhera, not served by any registry here): a View
// that keeps the progress DashboardFragment sets (a percentage, 0..100) and draws it as a plain
// arc clockwise from the top. There is no animation.
package com.vaibhavlakhera.circularprogressview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

class CircularProgressView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var progress: Int = 0
        private set

    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#1D70E9")
    }

    fun setProgress(progress: Int, animate: Boolean) {
        this.progress = progress.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val side = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        if (side <= 0f) return
        val stroke = side / 10f
        arcPaint.strokeWidth = stroke
        val left = paddingLeft + (width - paddingLeft - paddingRight - side) / 2f + stroke / 2f
        val top = paddingTop + (height - paddingTop - paddingBottom - side) / 2f + stroke / 2f
        val oval = RectF(left, top, left + side - stroke, top + side - stroke)
        canvas.drawArc(oval, -90f, 360f * progress / 100f, false, arcPaint)
    }
}
