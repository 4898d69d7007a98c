package com.lormeren.engine

import kotlin.math.abs

/**
 * Voiced frames → notes. A run of voiced frames within [JUMP] semitones of the run's median is
 * one note; an unvoiced frame ends it and a jump starts a new one. Runs under [MIN_MS] are dropped.
 * Each frame stands for the hop centred on its time.
 */
class NoteSegmenter(private val hopMs: Double, private val onNote: (Note) -> Unit) {
    private val pitches = ArrayList<Double>()
    private var firstMs = 0L
    private var lastMs = 0L

    fun process(frame: PitchFrame) {
        if (!frame.voiced) return flush()
        val p = pitchOf(frame.freqHz)
        if (pitches.isNotEmpty() && abs(p - median()) > JUMP) flush()
        if (pitches.isEmpty()) firstMs = frame.timeMs
        pitches += p
        lastMs = frame.timeMs
    }

    fun flush() {
        if (pitches.size * hopMs >= MIN_MS) onNote(Note(median(), firstMs - hopMs / 2, lastMs + hopMs / 2))
        pitches.clear()
    }

    private fun median() = pitches.sorted()[pitches.size / 2]

    private companion object {
        const val JUMP = 0.8
        const val MIN_MS = 60.0
    }
}
