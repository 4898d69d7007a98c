package com.lormeren.engine

/** One analysis window. freqHz is NaN when the frame isn't a confident pure tone. */
data class PitchFrame(
    val timeMs: Long,
    val freqHz: Double,
    val levelDb: Double,
    val purity: Double,
) {
    /**
     * NaN is the only unvoiced marker; levelDb and purity are filled in either way.
     */
    val voiced: Boolean get() = !freqHz.isNaN()
}
