/*
 * Draws a 3×3 grid of dots, sized to the shorter side and centred, and turns a touch drag into an
 * ordered list of cell indices. A down touch clears the view and starts tracking. Each move adds
 * the cell under the finger if it has not been taken yet. Lifting the finger reports a copy of the
 * list but leaves the drawing on screen until clear, showError or the next touch. onDraw reads
 * selected, fingerX and error, so every change to them is followed by invalidate.
 */
package sh.sar.basedbank.ui.onboarding

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.min

/**
 * A 3×3 unlock pattern. Cells are numbered 0-8 row by row; dragging across them joins each cell at
 * most once, and lifting the finger hands the sequence to [onPatternComplete].
 */
class PatternView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var onPatternComplete: ((List<Int>) -> Unit)? = null

    private val selected = mutableListOf<Int>()
    /**
     * A negative fingerX means no finger is down; onDraw draws the trailing line to the finger
     * only while it is zero or more.
     */
    private var fingerX = -1f
    private var fingerY = -1f
    /**
     * Only changes the colour used for lines and selected dots; set by showError, reset by clear.
     */
    private var error = false

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // An 8 dp stroke converted to pixels.
        strokeWidth = 8f * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
    }

    private val activeColor = Color.rgb(0x3F, 0x65, 0xAD)
    private val errorColor = Color.rgb(0xD3, 0x2F, 0x2F)

    fun clear() {
        selected.clear()
        error = false
        fingerX = -1f
        invalidate()
    }

    /** Shows the drawn pattern in the error colour until the next touch or [clear]. */
    fun showError() {
        error = true
        invalidate()
    }

    /**
     * Example: a 900×600 px view gives 200 px cells, and the 600 px grid is offset (900 − 600) / 2
     * = 150 px from the left edge.
     */
    private fun cellSize() = min(width, height) / 3f
    /**
     * In the same 900×600 view, centre cell 4 has x = 150 + 200 × (1 + 0.5) = 450 and y = 0 + 200
     * × 1.5 = 300.
     */
    private fun centerX(cell: Int) = (width - cellSize() * 3) / 2 + cellSize() * (cell % 3 + 0.5f)
    private fun centerY(cell: Int) = (height - cellSize() * 3) / 2 + cellSize() * (cell / 3 + 0.5f)

    /**
     * Hits only within a third of a cell of a centre (about 66 px for 200 px cells). A point in
     * the gaps returns null, so a drag that never enters a dot's circle does not select it.
     */
    private fun cellAt(x: Float, y: Float): Int? = (0 until 9).firstOrNull {
        hypot(x - centerX(it), y - centerY(it)) < cellSize() / 3
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // With an unconstrained height the view becomes square. Otherwise it takes the smaller of
        // width and height. The width always uses the full size given.
        val side = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) w
            else min(w, MeasureSpec.getSize(heightMeasureSpec))
        setMeasuredDimension(w, side)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // clear() also resets the error colour, so a new attempt starts in the active colour.
            MotionEvent.ACTION_DOWN -> { clear(); track(event) }
            MotionEvent.ACTION_MOVE -> track(event)
            MotionEvent.ACTION_UP -> {
                fingerX = -1f
                invalidate()
                // toList hands over a copy, so a later clear() does not empty the caller's list. A
                // tap that hit no cell reports nothing.
                if (selected.isNotEmpty()) onPatternComplete?.invoke(selected.toList())
            }
            // A cancelled gesture is dropped without reporting.
            MotionEvent.ACTION_CANCEL -> clear()
        }
        // Returning true for every event keeps the move and up events of the gesture coming to
        // this view.
        return true
    }

    private fun track(event: MotionEvent) {
        fingerX = event.x
        fingerY = event.y
        // Cells already in the list are ignored, so each cell appears at most once and dragging
        // back over one adds nothing.
        cellAt(event.x, event.y)?.let { if (it !in selected) selected += it }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val color = if (error) errorColor else activeColor
        linePaint.color = color
        // Lines join consecutive selected cells and are drawn before the dots, so the dots sit on
        // top of them.
        for (i in 1 until selected.size) {
            canvas.drawLine(centerX(selected[i - 1]), centerY(selected[i - 1]), centerX(selected[i]), centerY(selected[i]), linePaint)
        }
        if (selected.isNotEmpty() && fingerX >= 0) {
            canvas.drawLine(centerX(selected.last()), centerY(selected.last()), fingerX, fingerY, linePaint)
        }
        for (cell in 0 until 9) {
            dotPaint.color = if (cell in selected) color else Color.GRAY
            // Dot radius is a tenth of the cell size, for example 20 px for 200 px cells.
            canvas.drawCircle(centerX(cell), centerY(cell), cellSize() / 10, dotPaint)
        }
    }
}
