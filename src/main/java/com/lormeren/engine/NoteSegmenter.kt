package com.lormeren.engine

class NoteSegmenter(private val hopMs: Double, private val onNote: (Note) -> Unit) {
    fun process(frame: PitchFrame) { TODO() }
    fun flush() { TODO() }
}
