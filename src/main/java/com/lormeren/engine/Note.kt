package com.lormeren.engine

import kotlin.math.log2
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

/** A frequency in Hz as a MIDI pitch (69 = A4 = 440 Hz). */
fun pitchOf(hz: Double): Double = 69 + 12 * log2(hz / 440)
