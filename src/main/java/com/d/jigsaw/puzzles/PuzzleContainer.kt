package com.d.jigsaw.puzzles

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.d.jigsaw.R
import kotlin.math.abs

/**
 * The puzzle screen: the board ([ivPuzzle], laid out as the picture is shown) and the pieces
 * strip [llPieces]. A piece dragged out of the strip moves onto the board at the board's scale;
 * dropped near its place it snaps there and stops moving.
 */
class PuzzleContainer(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface Callback {
        fun onPieceSnapped()
    }

    val ivPuzzle: ImageView by lazy { findViewById(R.id.ivPuzzle) }
    val llPieces: LinearLayout by lazy { findViewById(R.id.llPieces) }
    /**
     * Must match the grid the pieces were cut with; only the snap distance uses them.
     */
    var rows = 1
    var columns = 1

    private var callback: Callback? = null
    private var dragged: PuzzleImageView? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /** Takes the pieces off the board; the strip is cleared by its owner. */
    fun removePuzzlePieces(pieces: List<PuzzleImageView>) {
        pieces.forEach { removeView(it) }
    }

    /** The board's scale and the picture's top-left corner in this view. */
    private fun board(): FloatArray {
        val values = FloatArray(9)
        ivPuzzle.imageMatrix.getValues(values)
        // Only the x scale is read, so both axes are taken as scaled alike; the matrix is relative
        // to the padded content, hence left plus padding.
        return floatArrayOf(values[Matrix.MSCALE_X],
            ivPuzzle.left + ivPuzzle.paddingLeft + values[Matrix.MTRANS_X],
            ivPuzzle.top + ivPuzzle.paddingTop + values[Matrix.MTRANS_Y])
    }

    /** The movable piece under (x, y), on the board first, then in the strip. */
    private fun pieceAt(x: Float, y: Float): PuzzleImageView? {
        // Last child first, as it is drawn on top; snapped pieces are skipped.
        for (i in childCount - 1 downTo 0) {
            val piece = getChildAt(i) as? PuzzleImageView ?: continue
            // Layout params rather than width, as a piece added during this gesture is not laid
            // out yet.
            if (piece.isMovable && x >= piece.translationX && x < piece.translationX + piece.layoutParams.width
                && y >= piece.translationY && y < piece.translationY + piece.layoutParams.height) return piece
        }
        for (i in 0 until llPieces.childCount) {
            val piece = llPieces.getChildAt(i) as PuzzleImageView
            val rect = Rect(0, 0, piece.width, piece.height)
            // Strip pieces are children of llPieces, so their bounds are mapped into this view's
            // coordinates.
            offsetDescendantRectToMyCoords(piece, rect)
            if (rect.contains(x.toInt(), y.toInt())) return piece
        }
        return null
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Later events are taken from a child only while a drag is on.
        if (ev.actionMasked != MotionEvent.ACTION_DOWN) return dragged != null
        val piece = pieceAt(ev.x, ev.y) ?: return false
        if (piece.parent === llPieces) {
            // Out of the strip and onto the board, at the board's scale; a piece on the board lies at
            // (0, 0) and is placed by its translation, which holds before the next layout too.
            val scale = board()[0]
            llPieces.removeView(piece)
            // FIT_XY so the bitmap fills the fixed board size exactly.
            piece.scaleType = ImageView.ScaleType.FIT_XY
            // A 300-pixel-wide bitmap at scale 0.5 takes 150 pixels.
            addView(piece, LayoutParams((piece.piece.bitmap.width * scale).toInt(), (piece.piece.bitmap.height * scale).toInt()))
            // Centred under the finger, as on every move.
            piece.translationX = ev.x - piece.layoutParams.width / 2
            piece.translationY = ev.y - piece.layoutParams.height / 2
        }
        dragged = piece
        return true
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val piece = dragged ?: return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                piece.translationX = ev.x - piece.layoutParams.width / 2
                piece.translationY = ev.y - piece.layoutParams.height / 2
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Cleared first: a drop too far off leaves the piece loose on the board, still
                // movable.
                dragged = null
                val (scale, left, top) = board()
                // Edge pieces have an x or y of minus the tab, so their place starts the tab's
                // width outside the picture.
                val placeX = left + piece.piece.x * scale
                val placeY = top + piece.piece.y * scale
                // Near enough is a third of a cell on the board.
                val cellW = ivPuzzle.drawable.intrinsicWidth * scale / columns
                val cellH = ivPuzzle.drawable.intrinsicHeight * scale / rows
                if (abs(piece.translationX - placeX) < cellW / 3 && abs(piece.translationY - placeY) < cellH / 3) {
                    piece.translationX = placeX
                    piece.translationY = placeY
                    piece.isMovable = false
                    callback?.onPieceSnapped()
                }
            }
        }
        return true
    }
}
