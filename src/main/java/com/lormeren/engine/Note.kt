package com.lormeren.engine

import kotlin.math.roundToInt

data class Note(val pitch: Double, val startMs: Double, val endMs: Double) {
    val durationMs: Double get() = endMs - startMs
}

private val NAMES = "C C# D D# E F F# G G# A A# B".split(" ")

/** MIDI pitch to its nearest note's name, e.g. 72.0 gives "C5" and 70.2 gives "A#4". */
fun noteName(pitch: Double): String {
    val p = pitch.roundToInt()
    return NAMES[p.mod(12)] + (p.floorDiv(12) - 1)
}
