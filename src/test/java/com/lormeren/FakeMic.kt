package com.lormeren

import android.Manifest
import android.media.AudioRecord
import android.os.Looper
import kotlin.math.*
import com.lormeren.engine.*
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

val tune = doubleArrayOf(84.0, 88.0, 91.0)

/** Saves the pattern of [tune] as three takes would, and grants the microphone. */
fun saveTune() {
    val app = RuntimeEnvironment.getApplication()
    Prefs.setPattern(app, WhistlePattern.fromNotes(tune.mapIndexed { i, p -> Note(p, i * 350.0, i * 350.0 + 250) }))
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
}

fun micOpen() = Thread.getAllStackTraces().keys.any { it.name == "WhistleMic" }

/** Whistled notes at MIDI [pitches]: pure tones of 250 ms with 100 ms of silence after each. */
fun melody(vararg pitches: Double): ShortArray {
    val rate = MicListener.SAMPLE_RATE
    val step = 350 * rate / 1000
    val out = ShortArray(pitches.size * step)
    pitches.forEachIndexed { i, p ->
        val hz = 440 * 2.0.pow((p - 69) / 12)
        for (n in 0 until 250 * rate / 1000) out[i * step + n] = (8000 * sin(2 * PI * hz * n / rate)).toInt().toShort()
    }
    return out
}

/** Idles the main looper until [done] holds, for 10 s at most. */
fun waitFor(done: () -> Boolean): Boolean {
    repeat(1000) {
        val ok = done()
        shadowOf(Looper.getMainLooper()).idle()
        if (ok) return true
        Thread.sleep(10)
    }
    return false
}

/** The microphone: each AudioRecord opened reads the next of [takes] from its start, then silence. */
class FakeMic(vararg takes: ShortArray) {
    private val takes = ArrayDeque(takes.toList())
    private val sources = LinkedHashMap<AudioRecord, Source>()
    private var heard = 0
    val opened get() = synchronized(sources) { sources.size }

    init {
        ShadowAudioRecord.setSourceProvider { rec ->
            synchronized(sources) { sources.getOrPut(rec) { Source(this.takes.removeFirstOrNull() ?: ShortArray(0)) } }
        }
    }

    /**
     * Waits until the next AudioRecord opened has read its take and 8 hops of silence after it, or
     * was released, and runs what that posted to the main thread.
     */
    fun hear() = waitFor {
        val (record, source) = synchronized(sources) { sources.entries.elementAtOrNull(heard) } ?: return@waitFor false
        record.state != AudioRecord.STATE_INITIALIZED || source.pos >= source.pcm.size + 8192
    }.also { heard++ }

    class Source(val pcm: ShortArray) : ShadowAudioRecord.AudioRecordSource {
        @Volatile var pos = 0
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            for (i in offset until offset + size) data[i] = pcm.getOrElse(pos++) { 0 }
            if (pos > pcm.size) Thread.sleep(2)
            return size
        }
    }
}
