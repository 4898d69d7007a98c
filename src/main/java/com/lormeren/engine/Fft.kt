package com.lormeren.engine

class Fft(val n: Int) {
    fun transform(re: DoubleArray, im: DoubleArray) { TODO() }
}
