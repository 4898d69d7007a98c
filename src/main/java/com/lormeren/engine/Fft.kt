package com.lormeren.engine

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** In-place radix-2 complex FFT; n must be a power of two. */
class Fft(val n: Int) {
    private val cosT = DoubleArray(n / 2) { cos(-2 * PI * it / n) }
    private val sinT = DoubleArray(n / 2) { sin(-2 * PI * it / n) }
    private val rev = IntArray(n).also { r ->
        for (i in 1 until n) r[i] = (r[i shr 1] shr 1) or (if (i and 1 == 1) n shr 1 else 0)
    }

    fun transform(re: DoubleArray, im: DoubleArray) {
        for (i in 0 until n) {
            val j = rev[i]
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var half = 1
        while (half < n) {
            val step = n / (2 * half)
            for (i in 0 until n step 2 * half) for (k in 0 until half) {
                val a = i + k
                val b = a + half
                val wr = cosT[k * step]
                val wi = sinT[k * step]
                val xr = re[b] * wr - im[b] * wi
                val xi = re[b] * wi + im[b] * wr
                re[b] = re[a] - xr; im[b] = im[a] - xi
                re[a] += xr; im[a] += xi
            }
            half *= 2
        }
    }
}
