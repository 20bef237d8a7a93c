package com.d.jigsaw.puzzles

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PointF
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.random.Random

class PuzzleCutter {

    /** A cut piece and where its bitmap's top-left corner lies on the picture. */
    class Piece(val bitmap: Bitmap, val x: Int, val y: Int)

    /**
     * Cuts [bitmap] into rows x cols jigsaw pieces. Each inner edge has a tab on one piece and the
     * matching blank on its neighbour; outer edges are straight. A piece's bitmap is its cell
     * widened on every side by the tab size.
     */
    suspend fun cutPieces(bitmap: Bitmap, rows: Int, cols: Int): List<Piece> = withContext(Dispatchers.Default) {
        /**
         * Integer division: with 1001 pixels in 4 columns each cell is 250 and the last pixel is
         * in no piece. Zero rows or columns throw ArithmeticException.
         */
        val cellW = bitmap.width / cols
        val cellH = bitmap.height / rows
        /**
         * A 250 × 200 cell gives a 50-pixel tab.
         */
        val tab = minOf(cellW, cellH) / 4
        // 1 when the tab of the edge below (or right of) a cell sticks out of that cell, -1 when in.
        val below = Array(rows) { IntArray(cols) { if (Random.nextBoolean()) 1 else -1 } }
        val right = Array(rows) { IntArray(cols) { if (Random.nextBoolean()) 1 else -1 } }
        val pieces = mutableListOf<Piece>()
        for (r in 0 until rows) for (c in 0 until cols) {
            val w = cellW.toFloat()
            val h = cellH.toFloat()
            val t = tab.toFloat()
            // Clockwise around the cell, in the piece's own coordinates.
            val path = Path().apply { moveTo(t, t) }
            // This is the edge below the cell above, walked the other way, so that cell's outward
            // tab points into this piece.
            edge(path, t, t, t + w, t, if (r == 0) 0 else -below[r - 1][c], t)
            edge(path, t + w, t, t + w, t + h, if (c == cols - 1) 0 else right[r][c], t)
            edge(path, t + w, t + h, t, t + h, if (r == rows - 1) 0 else below[r][c], t)
            edge(path, t, t + h, t, t, if (c == 0) 0 else -right[r][c - 1], t)
            path.close()
            // The margin holds a tab: the curve rises to 3/4 of its 1.3 lift, which is 0.975 of
            // [tab].
            val piece = Bitmap.createBitmap(cellW + 2 * tab, cellH + 2 * tab, Bitmap.Config.ARGB_8888)
            val x = c * cellW - tab
            val y = r * cellH - tab
            Canvas(piece).apply {
                clipPath(path)
                // Shifted so the cell lands at (tab, tab); margin beyond the picture stays
                // transparent.
                drawBitmap(bitmap, -x.toFloat(), -y.toFloat(), null)
            }
            pieces += Piece(piece, x, y)
        }
        pieces
    }

    /**
     * Draws the edge from (x0, y0) to (x1, y1) with a tab of height [size] sticking out of the
     * piece when [out] is 1, into it when -1, and none when 0.
     */
    private fun edge(path: Path, x0: Float, y0: Float, x1: Float, y1: Float, out: Int, size: Float) {
        // Going clockwise with y down, (dy, -dx) points out of the piece.
        val len = Math.hypot((x1 - x0).toDouble(), (y1 - y0).toDouble()).toFloat()
        val nx = (y1 - y0) / len * size * out * 1.3f
        val ny = -(x1 - x0) / len * size * out * 1.3f
        fun at(f: Float, lift: Float = 0f) = PointF(x0 + (x1 - x0) * f + nx * lift, y0 + (y1 - y0) * f + ny * lift)
        if (out != 0) {
            // The neck runs from 0.35 to 0.65 of the edge, and the head flares out to 0.25 and
            // 0.75.
            val a = at(0.35f)
            val b = at(0.25f, 1f)
            val c = at(0.75f, 1f)
            val d = at(0.65f)
            path.lineTo(a.x, a.y)
            path.cubicTo(b.x, b.y, c.x, c.y, d.x, d.y)
        }
        path.lineTo(x1, y1)
    }
}
