package com.lormeren.engine

data class Note(val pitch: Double, val startMs: Double, val endMs: Double) {
    val durationMs: Double get() = endMs - startMs
}

fun noteName(pitch: Double): String = TODO()
