package com.lormeren.engine

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Mono-frame → pitch. Designed around what a whistle looks like on a spectrum: a lone
 * spike at the fundamental with few harmonics.
 *
 * Three gates decide voiced vs. not, and all three must pass:
 *  - level above the noise floor
 *  - spectral purity: most in-band energy sits next to the peak
 *  - the peak lies strictly inside the search band
 * The fine frequency estimate is parabolic interpolation on the log power around the peak.
 */
class PitchTracker(
    val sampleRate: Int,
    val frameSize: Int,
    minHz: Double = 500.0,
    maxHz: Double = 4500.0,
) {
    /** dBFS floor for "is there a tone at all". Settable at runtime. */
    @Volatile var minLevelDb = -56.0

    /** 0..1 fraction of in-band energy concentrated at the peak. */
    @Volatile var minPurity = 0.5

    private val fft = Fft(frameSize)
    private val window = DoubleArray(frameSize) { i ->
        0.5 - 0.5 * cos(2.0 * PI * i / frameSize)   // Hann
    }
    private val windowPower = window.sumOf { it * it }  // normalisation for dBFS

    private val re = DoubleArray(frameSize)
    private val im = DoubleArray(frameSize)
    private val power = DoubleArray(frameSize / 2)

    /**
     * The floor of 3 keeps the minBin - 2 power reads and the ±2 purity window at index 1 or
     * above.
     */
    private val minBin = max(3, ceil(minHz * frameSize / sampleRate).toInt())
    // stay below Nyquist so the maxBin + 2 reads below stay in range
    private val maxBin = min(frameSize / 2 - 4, floor(maxHz * frameSize / sampleRate).toInt())

    fun analyze(samples: FloatArray, timeMs: Long): PitchFrame {
        for (i in 0 until frameSize) {
            // samples must hold at least frameSize values; only the first frameSize are read.
            re[i] = samples[i] * window[i]
            im[i] = 0.0
        }
        fft.transform(re, im)
        // Power is filled two bins past each band edge, so the ±2 purity sum never reads a stale
        // value.
        for (k in minBin - 2..maxBin + 2) {
            power[k] = re[k] * re[k] + im[k] * im[k]
        }

        var total = 0.0
        // Strict > keeps the lowest bin on ties, and an all-zero frame leaves peak at minBin,
        // which the edge gate rejects.
        var peak = minBin
        for (k in minBin..maxBin) {
            total += power[k]
            if (power[k] > power[peak]) peak = k
        }

        // Energy within ±2 bins of the peak, as a fraction of all in-band energy.
        var near = 0.0
        for (k in peak - 2..peak + 2) near += power[k]
        // total is 0 only when every in-band bin is zero, and purity is then reported as 0.
        val purity = if (total > 0) min(1.0, near / total) else 0.0

        // Parseval: mean sample power = 4 * near / (frameSize * sum(window^2)).
        val meanSquare = 4.0 * near / (frameSize * windowPower)
        // 1e-12 keeps log10 finite on silence, so the level bottoms out at -240 dB.
        val levelDb = 20.0 * log10(sqrt(meanSquare) + 1e-12)

        // A peak on a band edge is rejected because the real maximum may lie just outside the
        // band.
        if (levelDb < minLevelDb || purity < minPurity || peak <= minBin || peak >= maxBin) {
            return PitchFrame(timeMs, Double.NaN, levelDb, purity)
        }

        // Parabolic fit through the three log-power bins centred on the peak.
        val a = ln(power[peak - 1] + 1e-30)
        val b = ln(power[peak] + 1e-30)
        val c = ln(power[peak + 1] + 1e-30)
        val denom = a - 2.0 * b + c
        // The clamp keeps the estimate within half a bin of the peak. A flat top (denom 0) uses
        // the bin centre.
        val delta = if (denom != 0.0) (0.5 * (a - c) / denom).coerceIn(-0.5, 0.5) else 0.0
        // At 44.1 kHz with frameSize 2048, peak 93 and delta 0.2 give 93.2 * 44100 / 2048 ≈ 2006.9
        // Hz.
        val freq = (peak + delta) * sampleRate / frameSize

        return PitchFrame(timeMs, freq, levelDb, purity)
    }
}
