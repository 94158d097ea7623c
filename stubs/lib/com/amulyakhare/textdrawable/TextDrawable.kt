// Stand-in for TextDrawable (com.amulyakhare:textdrawable, not served by any registry here): a
// Drawable that draws a text, such as initials, centred on a rounded rectangle filled with one
// colour. Only the builder chain the contact screens use is here.
package com.amulyakhare.textdrawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import java.util.Locale

/**
 * Fills the bounds with a rounded rectangle of one colour and draws the text centred on it, styled
 * by the Builder chain.
 */
class TextDrawable private constructor(
    val text: String,
    val color: Int,
    private val radius: Float,
    textColor: Int,
    fontSize: Int,
    bold: Boolean
) : Drawable() {

    private val shapePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = this@TextDrawable.color
        style = Paint.Style.FILL
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = textColor
        textSize = fontSize.toFloat()
        textAlign = Paint.Align.CENTER
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    override fun draw(canvas: Canvas) {
        val rect = RectF(bounds)
        canvas.drawRoundRect(rect, radius, radius, shapePaint)
        // Centre the text vertically on the middle of its ascent and descent.
        val baseline = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(text, rect.centerX(), baseline, textPaint)
    }

    override fun setAlpha(alpha: Int) {
        shapePaint.alpha = alpha
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        shapePaint.colorFilter = colorFilter
        textPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    class Builder internal constructor() {
        private var textColor = 0
        /**
         * Unset, the size stays 0 in this stub, unlike the library, which then sizes the text from
         * the bounds.
         */
        private var fontSize = 0
        private var bold = false
        private var toUpperCase = false

        fun beginConfig(): Builder = this

        fun textColor(color: Int): Builder {
            textColor = color
            return this
        }

        fun fontSize(size: Int): Builder {
            fontSize = size
            return this
        }

        fun bold(): Builder {
            bold = true
            return this
        }

        fun toUpperCase(): Builder {
            toUpperCase = true
            return this
        }

        fun endConfig(): Builder = this

        fun buildRoundRect(text: String, color: Int, radius: Int): TextDrawable {
            val shown = if (toUpperCase) text.uppercase(Locale.getDefault()) else text
            return TextDrawable(shown, color, radius.toFloat(), textColor, fontSize, bold)
        }
    }

    companion object {
        fun builder(): Builder = Builder()
    }
}
