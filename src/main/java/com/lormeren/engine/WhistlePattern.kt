package com.lormeren.engine

import java.util.Locale
import kotlin.math.abs

/**
 * The small pattern Whistle Back listens for. Deliberately NOT the user's full
 * melody: only the notes' *relative* pitches above the pattern's own average (so
 * it is transposition-invariant) plus the timing between them (tempo-scaled). The
 * absolute average pitch is kept as well.
 *
 * Everything is plain data, serializable to a line of text.
 */
data class WhistlePattern(
    /** Each note's pitch minus [meanPitch]. The transposition-invariant melody. */
    val relPitches: List<Double>,
    /** Overall average pitch of the pattern. */
    val meanPitch: Double,
    /** Gap between consecutive notes, in ms (size == relPitches.size - 1). */
    val iois: List<Double>,
    /** Duration of the final note, in ms. */
    val lastDurationMs: Double,
) {
    val size: Int get() = relPitches.size
    /**
     * E.g. gaps [500, 300] and a 200 ms last note give 1000 ms.
     */
    val totalMs: Double get() = iois.sum() + lastDurationMs

    /** Human-readable, e.g. "C5 → E5 → G5  (2.4 s)". */
    fun describe(): String {
        val seq = relPitches.joinToString(" → ") { noteName(it + meanPitch) }
        // Locale.US keeps a "." decimal separator whatever the device locale.
        return "$seq  (${"%.1f".format(Locale.US, totalMs / 1000.0)} s)"
    }

    /**
     * Five ';'-separated fields, with lists joined by ','. parse accepts only this exact shape.
     */
    fun serialize(): String = listOf(
        "v1",
        relPitches.joinToString(","),
        meanPitch.toString(),
        iois.joinToString(","),
        lastDurationMs.toString(),
    ).joinToString(";")

    companion object {
        fun parse(text: String?): WhistlePattern? = runCatching {
            // A null or malformed string throws inside runCatching, so parse returns null instead
            // of failing.
            val parts = text!!.split(";")
            require(parts.size == 5 && parts[0] == "v1")
            val rel = parts[1].split(",").map { it.toDouble() }
            // Splitting an empty string yields one empty element, which would not parse as a
            // number.
            val iois = if (parts[3].isEmpty()) emptyList() else parts[3].split(",").map { it.toDouble() }
            require(rel.size >= 2 && iois.size == rel.size - 1)
            WhistlePattern(rel, parts[2].toDouble(), iois, parts[4].toDouble())
        }.getOrNull()

        /** Build one take's pattern from its detected notes. */
        fun fromNotes(notes: List<Note>): WhistlePattern {
            // An empty note list makes the average NaN, and last() then throws.
            val mean = notes.map { it.pitch }.average()
            return WhistlePattern(
                relPitches = notes.map { it.pitch - mean },
                meanPitch = mean,
                iois = notes.zipWithNext { a, b -> b.startMs - a.startMs },
                lastDurationMs = notes.last().durationMs,
            )
        }

        /**
         * Turn multiple takes of the *same* pattern into one robust pattern (per-note
         * average) and report whether the takes were consistent.
         *
         * Takes must share a note count. Takes whose note count differs from the rest
         * are an error (the user whistled something different).
         */
        fun train(takes: List<List<Note>>): TrainingResult {
            if (takes.size < 2) {
                return TrainingResult.Failure("Record at least 2 takes.")
            }
            val n = takes[0].size
            // All takes must share n before the per-index averaging below, or indexing would go
            // out of range.
            if (takes.any { it.size != n }) {
                return TrainingResult.Failure(
                    "The takes had different numbers of notes (" +
                        takes.joinToString(", ") { it.size.toString() } +
                        "). Whistle exactly the same pattern each time, with clear separate notes.",
                )
            }
            if (n < MIN_PATTERN_NOTES) {
                return TrainingResult.Failure("Use at least $MIN_PATTERN_NOTES notes so random sounds can't trigger it.")
            }

            val perTake = takes.map { fromNotes(it) }
            // Each take's relative pitches sum to zero, so their per-index averages also sum to
            // zero.
            val rel = (0 until n).map { i -> perTake.map { it.relPitches[i] }.average() }
            val iois = (0 until n - 1).map { i -> perTake.map { it.iois[i] }.average() }
            val mean = perTake.map { it.meanPitch }.average()
            val last = perTake.map { it.lastDurationMs }.average()
            val pattern = WhistlePattern(rel, mean, iois, last)

            // Consistency checks (warn, don't necessarily refuse — the user can re-test).
            val maxPitchDev = perTake.maxOf { t -> (0 until n).maxOf { abs(t.relPitches[it] - rel[it]) } }
            val maxRhythmDev = perTake.maxOf { t ->
                val takeScale = t.iois.sum() / iois.sum()
                (0 until n - 1).maxOf { abs(t.iois[it] / (iois[it] * takeScale) - 1.0) }
            }
            val warnings = buildList {
                if (maxPitchDev > 1.0) add("your melody varied between takes")
                if (maxRhythmDev > 0.30) add("your rhythm varied between takes")
                // Flags patterns whose every note lies within 1.0 of the mean pitch.
                if (rel.maxOf { abs(it) } < 1.0) {
                    add("all notes are about the same pitch (a melody with different notes is more reliable)")
                }
            }
            val warning = when {
                warnings.isEmpty() -> null
                else -> "Saved, but " + warnings.joinToString("; ") + ". " +
                    "Use Test to check it, or re-record."
            }
            return TrainingResult.Success(pattern, warning)
        }
    }
}

const val MIN_PATTERN_NOTES = 3
