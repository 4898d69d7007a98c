/*
 * Unit tests for the pitch engine. Synthetic PCM is run through WhistleDetector to get Notes,
 * hand-built Note lists train a WhistlePattern, RollingMatcher checks later notes against that
 * pattern at each Strictness, and NoteSegmenter is fed PitchFrames directly. Pitches are
 * MIDI-style numbers that hz() converts to Hz. pattern is trained once for each test instance from
 * three identical C-E-G takes.
 */
package com.lormeren.engine

import java.util.Random
import kotlin.math.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineTest {
    /**
     * 69 is 440 Hz and each 12 doubles it: hz(81) = 880 Hz.
     */
    private fun hz(p: Double) = 440 * 2.0.pow((p - 69) / 12)

    /** 44.1 kHz PCM-16 of (pitch, ms) parts, pitch 0 silence and -1 white noise, peaks at [db] dBFS. */
    private fun pcm(vararg parts: Pair<Double, Int>, db: Double = -20.0): ShortArray {
        // At -20 dBFS the peak is 32767 × 0.1 ≈ 3277.
        val amp = 32767 * 10.0.pow(db / 20)
        // The fixed seed gives the same noise on every run.
        val rnd = Random(1)
        // Each part has ms × 44.1 samples (250 ms gives 11025); pitch 0 has sign 0 and so gives
        // silence.
        return parts.flatMap { (p, ms) ->
            List(ms * 441 / 10) { i ->
                (amp * if (p < 0) (rnd.nextDouble() * 2 - 1) else p.sign * sin(2 * PI * hz(p) * i / 44100)).toInt().toShort()
            }
        }.toShortArray()
    }

    /**
     * flush() emits a note still open when the samples end, such as the last tone here.
     */
    private fun hear(pcm: ShortArray) = mutableListOf<Note>().also { out ->
        WhistleDetector(44100, { out += it }).run { process(pcm); flush() }
    }

    @Test fun hearsEachToneAsANote() {
        val tones = listOf(86.0, 90.3, 95.0, 100.6)  // 1.2 to 2.8 kHz
        val notes = hear(pcm(*tones.flatMap { listOf(0.0 to 100, it to 250) }.toTypedArray()))
        assertEquals(4, notes.size)
        notes.forEachIndexed { i, n ->
            assertEquals(tones[i], n.pitch, 0.25)
            // Each tone follows 100 ms of silence, so tone i starts at 100 + 350 i ms, e.g. 800 ms
            // for i = 2.
            assertEquals(100.0 + 350 * i, n.startMs, 50.0)
            assertEquals(250.0, n.durationMs, 50.0)
        }
        // Silence, a tone at -62 dBFS and loud white noise must all give no notes.
        for (quiet in listOf(pcm(0.0 to 1000), pcm(90.0 to 1000, db = -62.0), pcm(-1.0 to 1000, db = -10.0))) {
            assertEquals(listOf<Note>(), hear(quiet))
        }
    }

    private val ceg = listOf(96.0, 100.0, 104.0)

    /** Notes 200 ms long. */
    private fun take(pitches: List<Double>, starts: List<Double> = listOf(0.0, 400.0, 800.0)) =
        pitches.zip(starts) { p, s -> Note(p, s, s + 200) }

    private fun train(vararg takes: List<Note>) = WhistlePattern.train(takes.toList())

    @Test fun trains() {
        // The second take is 0.2 lower and the third's middle note 20 ms late, and no warning is
        // expected; the 1.0 s span runs from the first start at 0 to the last end at 1000 ms.
        val ok = train(take(ceg), take(ceg.map { it - 0.2 }), take(ceg, listOf(0.0, 420.0, 800.0))) as TrainingResult.Success
        assertEquals(null, ok.warning)
        assertEquals("C7 → E7 → G#7  (1.0 s)", ok.pattern.describe())
        fun failure(vararg takes: List<Note>) = (train(*takes) as TrainingResult.Failure).message
        assertTrue(failure(take(ceg), take(ceg.take(2))).startsWith("The takes had different numbers of notes (3, 2)."))
        assertTrue(failure(take(ceg.take(2)), take(ceg.take(2))).startsWith("Use at least 3 notes"))
        assertEquals("Record at least 2 takes.", failure(take(ceg)))
        val flat = List(3) { 96.0 }
        // The third take's first note is 2.5 higher and its second note starts at 600 ms instead
        // of 400, while the pitches are otherwise flat, so all three warnings are expected.
        val uneven = train(take(flat), take(flat), take(listOf(98.5, 96.0, 96.0), listOf(0.0, 600.0, 800.0)))
        val warning = (uneven as TrainingResult.Success).warning!!
        for (w in listOf("melody varied", "rhythm varied", "same pitch")) assertTrue(warning, w in warning)
    }

    private val pattern = (train(take(ceg), take(ceg), take(ceg)) as TrainingResult.Success).pattern

    /**
     * Each note is fed in order and only the result after the last one is returned.
     */
    private fun matches(notes: List<Note>, s: Strictness = Strictness.NORMAL) =
        RollingMatcher(pattern, s).let { m -> notes.map { m.add(it) }.last() }

    @Test fun matchesTransposedAndSlowerOnce() {
        val m = RollingMatcher(pattern, Strictness.NORMAL)
        // Two unrelated notes come first; the tune then arrives 3 higher, with gaps of 480 ms
        // instead of 400 (1.2 times slower), and only its last note completes the match.
        val song = take(listOf(90.0, 92.0)) + take(ceg.map { it + 3 }, listOf(1000.0, 1480.0, 1960.0))
        assertEquals(listOf(false, false, false, false, true), song.map { m.add(it).matched })
        // The matched notes are not used again.
        assertEquals(MatchResult(false, "Too few notes yet (1 of 3)."), m.add(Note(111.0, 2440.0, 2640.0)))
        // Swapping E and G keeps the same pitches in a new order, which fails on pitch.
        assertTrue(matches(take(listOf(96.0, 104.0, 100.0))).reason.startsWith("Pitch off"))
    }

    /** The melody moved [shift], notes 1 and 2 off by ±[off], gaps times [tempo], the first also times 1 + [rhythm]. */
    private fun variant(shift: Double = 0.0, off: Double = 0.0, tempo: Double = 1.0, rhythm: Double = 0.0) =
        take(listOf(96 + shift + off, 100 + shift - off, 104 + shift), listOf(0.0, 400 * tempo * (1 + rhythm), 800 * tempo))

    /** LOOSE accepts what STRICT refuses, as each level's own bounds hold. */
    @Test fun eachToleranceHoldsAtItsBound() {
        // Each bound is probed 0.01 inside, which must match, and 0.01 outside, whose reason must
        // name it; tempo is scaled by 1 ± 0.01 beyond either end of tempoRange.
        for (s in Strictness.entries) {
            listOf<Pair<String, (Double) -> List<Note>>>(
                "Transposed" to { variant(shift = s.transposeTol + it) },
                "Pitch" to { variant(off = s.pitchTol + it) },
                "Tempo" to { variant(tempo = s.tempoRange.endInclusive * (1 + it)) },
                "Tempo" to { variant(tempo = s.tempoRange.start * (1 - it)) },
                "Rhythm" to { variant(rhythm = s.rhythmTol + it) },
            ).forEach { (key, v) ->
                assertTrue("$s $key", matches(v(-0.01), s).matched)
                assertTrue("$s $key", key in matches(v(0.01), s).reason)
            }
        }
    }

    @Test fun segmenterSplitsOnGapsAndJumpsDropsShortRunsAndFlushes() {
        val notes = mutableListOf<String>()
        // Frames are 20 ms apart; each finished note is recorded as its rounded pitch and its
        // start and end.
        val seg = NoteSegmenter(20.0) { notes += "${it.pitch.roundToInt()} ${it.startMs}-${it.endMs}" }
        // 0 marks an unvoiced frame, sent as NaN Hz; 80 and 80.6 alternate to show that a small
        // wobble keeps one note.
        val p = listOf(80, 80.6, 80, 80.6, 80, 0, 82, 82, 82, 84, 84, 84, 0, 90, 90, 0, 88, 88, 88)
        p.forEachIndexed { i, x -> seg.process(PitchFrame(20L * i, if (x == 0) Double.NaN else hz(x.toDouble()), -20.0, 1.0)) }
        seg.flush()
        // Each note reaches half a frame past its first and last frames: frames at 0 to 80 ms give
        // -10 to 90. 82 jumps to 84 with no gap and splits at 170, and the two-frame run at 90 is
        // dropped.
        assertEquals("[80 -10.0-90.0, 82 110.0-170.0, 84 170.0-230.0, 88 310.0-370.0]", notes.toString())
    }
}
