package com.d.jigsaw.app

/**
 * The screens MainActivity switches between, plus None.
 */
enum class Screen { None, Start, Gallery, Puzzle }
