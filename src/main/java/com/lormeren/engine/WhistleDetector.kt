package com.lormeren.engine

/**
 * The audio-facing engine: feed it PCM buffers, get [Note]s out.
 *
 * Wires PitchTracker and NoteSegmenter together and owns the hop/window geometry.
 * [onFrame] fires for every analysis window; [onNote] fires per completed note,
 * on the same thread that calls [process].
 *
 * Not thread-safe: call [process] from a single thread.
 */
class WhistleDetector(
    val sampleRate: Int,
    onNote: (Note) -> Unit,
    private val onFrame: ((PitchFrame) -> Unit)? = null,
) {
    // 2048 at 44.1 kHz ≈ 46 ms.
    val frameSize: Int = if (sampleRate >= 32000) 2048 else 1024
    val hopSize: Int = frameSize / 2  // 50% overlap
    val tracker = PitchTracker(sampleRate, frameSize)
    /**
     * Each frame advances time by one hop, e.g. 1024 * 1000 / 44100 ≈ 23.2 ms.
     */
    private val segmenter = NoteSegmenter(hopSize * 1000.0 / sampleRate) { onNote(it) }

    private val ring = FloatArray(frameSize)
    private var writePos = 0
    private var totalSamples = 0L
    private var sinceHop = 0
    private val frame = FloatArray(frameSize)

    /** Consume [count] mono PCM-16 samples. */
    fun process(samples: ShortArray, count: Int = samples.size) {
        for (i in 0 until count) {
            // Scales PCM-16 into -1 up to just under 1, so levels are relative to full scale.
            ring[writePos] = samples[i] / 32768f
            writePos = (writePos + 1) % frameSize
            totalSamples++
            sinceHop++
            if (totalSamples >= frameSize && sinceHop >= hopSize) {
                sinceHop = 0
                // Unroll the ring buffer into chronological order.
                val tail = frameSize - writePos
                // writePos now points at the oldest sample, so copying from it to the end, then
                // from 0, restores time order.
                System.arraycopy(ring, writePos, frame, 0, tail)
                System.arraycopy(ring, 0, frame, tail, writePos)
                // Frame centre in ms.
                val centreMs = (totalSamples - frameSize / 2) * 1000 / sampleRate
                val pitchFrame = tracker.analyze(frame, centreMs)
                onFrame?.invoke(pitchFrame)
                segmenter.process(pitchFrame)
            }
        }
    }

    /** Call when audio stops, to flush the segmenter. */
    fun flush() = segmenter.flush()
}
