// Replacement for ScratchView's ScratchImageView (not served here): a grey cover over the image
// that the finger scratches away; it reports the revealed fraction of the view.
package com.cooltechworks.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.hypot

class ScratchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    interface IRevealListener {
        fun onRevealed(iv: ScratchImageView)
        fun onRevealPercentChangedListener(siv: ScratchImageView?, percent: Float)
    }

    private val grid = 20
    private val scratched = Array(grid) { BooleanArray(grid) }
    private var scratchedCount = 0
    private var strokeWidth = 20f
    private var listener: IRevealListener? = null
    private var cover: Bitmap? = null
    private var coverCanvas: Canvas? = null
    private var lastX = 0f
    private var lastY = 0f
    private val erasePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    /** True once the whole cover has been scratched away. */
    val isRevealed: Boolean
        get() = scratchedCount == grid * grid

    fun setStrokeWidth(multiplier: Int) {
        strokeWidth = multiplier * resources.displayMetrics.density
    }

    fun setRevealListener(listener: IRevealListener) {
        this.listener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            cover = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
                coverCanvas = Canvas(it).apply { drawColor(Color.GRAY) }
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        cover?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> scratch(event.x, event.y, event.x, event.y)
            MotionEvent.ACTION_MOVE -> scratch(lastX, lastY, event.x, event.y)
            MotionEvent.ACTION_UP -> performClick()
        }
        lastX = event.x
        lastY = event.y
        return true
    }

    private fun scratch(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        if (width == 0 || height == 0) return
        erasePaint.strokeWidth = strokeWidth
        coverCanvas?.drawLine(fromX, fromY, toX, toY, erasePaint)
        val wasRevealed = isRevealed
        val cellW = width.toFloat() / grid
        val cellH = height.toFloat() / grid
        val steps = maxOf(1, (hypot(toX - fromX, toY - fromY) / (strokeWidth / 2f)).toInt())
        for (s in 0..steps) {
            val x = fromX + (toX - fromX) * s / steps
            val y = fromY + (toY - fromY) * s / steps
            for (i in 0 until grid) for (j in 0 until grid) {
                if (!scratched[i][j] &&
                    hypot((i + 0.5f) * cellW - x, (j + 0.5f) * cellH - y) <= strokeWidth / 2f + maxOf(cellW, cellH) / 2f
                ) {
                    scratched[i][j] = true
                    scratchedCount++
                }
            }
        }
        invalidate()
        listener?.onRevealPercentChangedListener(this, scratchedCount.toFloat() / (grid * grid))
        if (isRevealed && !wasRevealed) listener?.onRevealed(this)
    }
}
