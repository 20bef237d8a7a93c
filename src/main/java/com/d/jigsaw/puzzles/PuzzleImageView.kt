package com.d.jigsaw.puzzles

import android.content.Context
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView

/** One piece of the puzzle; it can be dragged until it has snapped into its place. */
class PuzzleImageView(context: Context, val piece: PuzzleCutter.Piece) : AppCompatImageView(context) {
    /**
     * Set false by PuzzleContainer when the piece snaps.
     */
    var isMovable = true

    init {
        setImageBitmap(piece.bitmap)
        // In the pieces strip a piece is scaled to the strip's height.
        adjustViewBounds = true
        // Strip params; PuzzleContainer gives fixed ones when the piece moves onto the board.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
    }
}
