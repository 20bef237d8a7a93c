package com.d.jigsaw.app

/**
 * Declared in the order of the levels submenu. Auto is resolved to Prefs.getAutoDifficulty before
 * a picture is cut.
 */
enum class Difficulty(val rows: Int, val columns: Int) {
    /**
     * Auto must stay at index 0, since getAutoDifficulty picks from index 1 upward.
     */
    Auto(2, 2),
    Level1(2, 2),
    Level2(3, 3),
    Level3(4, 4),
    Level4(5, 5),
    Level5(6, 6),
    Level6(7, 7),
    Level7(8, 8)
}
