package com.lormeren

import kotlin.math.min

/**
 * Growable buffer of PCM 16-bit samples, capped at [maxSamples] (drops further
 * samples once full).
 */
class PcmBuffer(private val maxSamples: Int) {
    /**
     * 44100 * 4 = 176 400 samples.
     */
    private var data = ShortArray(MicListener.SAMPLE_RATE * 4) // 4s starting capacity
    private var size = 0

    @Synchronized
    fun append(src: ShortArray, n: Int) {
        val room = maxSamples - size
        val toCopy = min(n, room)
        // A full buffer or n <= 0 drops the input.
        if (toCopy <= 0) return
        // Capacity doubles or fits the need, never past maxSamples: 176 400 grows to 352 800.
        if (size + toCopy > data.size) data = data.copyOf(min(maxSamples, maxOf(data.size * 2, size + toCopy)))
        System.arraycopy(src, 0, data, size, toCopy)
        size += toCopy
    }

    @Synchronized
    fun toArray(): ShortArray = data.copyOf(size)

    /**
     * Capacity is kept for reuse.
     */
    @Synchronized
    fun clear() { size = 0 }
}
