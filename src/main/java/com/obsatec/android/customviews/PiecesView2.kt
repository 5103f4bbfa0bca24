package com.obsatec.android.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.obsatec.android.R
import org.libtorrent4j.Priority

/**
 * A strip of a torrent's pieces, left to right: downloaded pieces, wanted pieces still missing,
 * and pieces of skipped files (priority IGNORE) each in their own colour. Neighbouring pieces in
 * the same state are drawn as one run, so many pieces on a narrow view stay cheap to draw.
 */
class PiecesView2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var pieces: BooleanArray = BooleanArray(0)
    private var priorities: Array<Priority> = emptyArray()

    private val paints = arrayOf(
        paint(R.color.playback_pieces_done),
        paint(R.color.playback_pieces_wanted),
        paint(R.color.playback_pieces_ignored)
    )

    private fun paint(colorId: Int) = Paint().apply {
        color = ContextCompat.getColor(context, colorId)
        style = Paint.Style.FILL
    }

    fun setPieces(pieces: BooleanArray?) {
        this.pieces = pieces ?: BooleanArray(0)
        invalidate()
    }

    fun setPriorities(priorities: Array<Priority>?) {
        this.priorities = priorities ?: emptyArray()
        invalidate()
    }

    // 0 downloaded, 1 wanted and missing, 2 skipped. A piece with no known priority counts as wanted.
    private fun stateOf(index: Int): Int = when {
        pieces[index] -> 0
        priorities.getOrNull(index) == Priority.IGNORE -> 2
        else -> 1
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = pieces.size
        if (count == 0) return
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val pieceWidth = (width - paddingLeft - paddingRight).toFloat() / count
        var runStart = 0
        for (i in 1..count) {
            if (i == count || stateOf(i) != stateOf(runStart)) {
                canvas.drawRect(left + runStart * pieceWidth, top, left + i * pieceWidth, bottom, paints[stateOf(runStart)])
                runStart = i
            }
        }
    }
}
