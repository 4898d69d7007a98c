package com.lormeren.engine

import java.util.Locale
import kotlin.math.abs

data class MatchResult(val matched: Boolean, val reason: String)

/** Compares the newest pattern.size notes with the pattern, within the strictness bounds. */
object PatternMatcher {
    fun match(notes: List<Note>, pattern: WhistlePattern, strictness: Strictness): MatchResult {
        val n = pattern.size
        if (notes.size < n) return MatchResult(false, "Too few notes yet (${notes.size} of $n).")
        val take = WhistlePattern.fromNotes(notes.takeLast(n))
        val shift = take.meanPitch - pattern.meanPitch
        if (abs(shift) > strictness.transposeTol) {
            return no("Transposed by %.1f semitones, more than %.1f.", shift, strictness.transposeTol)
        }
        for (i in 0 until n) {
            val off = take.relPitches[i] - pattern.relPitches[i]
            if (abs(off) > strictness.pitchTol) return no("Pitch off by %.1f semitones at note %d.", abs(off), i + 1)
        }
        // Over 1 means slower than the pattern.
        val tempo = take.iois.sum() / pattern.iois.sum()
        val range = strictness.tempoRange
        if (tempo !in range) return no("Tempo %.2fx is outside %s-%s.", tempo, range.start, range.endInclusive)
        for (i in 0 until n - 1) {
            val dev = abs(take.iois[i] / (pattern.iois[i] * tempo) - 1)
            if (dev > strictness.rhythmTol) return no("Rhythm off by %.0f%% after note %d.", dev * 100, i + 1)
        }
        return MatchResult(true, "Matched.")
    }

    private fun no(format: String, vararg args: Any) = MatchResult(false, format.format(Locale.US, *args))
}
