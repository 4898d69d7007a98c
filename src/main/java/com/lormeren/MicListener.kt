package com.lormeren

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Process
import com.lormeren.engine.WhistleDetector

/**
 * Reads the microphone in a tight loop and feeds samples through [detector].
 *
 * Pulls `hopSize` new samples at a time — the hop the detector is built around.
 *
 * Prefers [MediaRecorder.AudioSource.VOICE_RECOGNITION] and falls back to
 * [MediaRecorder.AudioSource.MIC] if it can't be opened.
 */
class MicListener(
    private val detector: WhistleDetector,
    private val onAudio: ((ShortArray, Int) -> Unit)? = null,
) {
    private var record: AudioRecord? = null
    @Volatile private var running = false
    private var thread: Thread? = null

    /** Starts recording on a background thread. Returns false if the mic can't be opened. */
    fun start(): Boolean {
        if (running) return true
        val sampleRate = detector.sampleRate
        val minBuf = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize returns a negative error code when this rate or format is unsupported.
        if (minBuf <= 0) return false
        // frameSize * 4 bytes holds two frames of 16-bit samples, so the buffer is at least two
        // frames or the platform minimum, whichever is larger.
        val bufBytes = maxOf(minBuf, detector.frameSize * 4)

        var rec = open(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate, bufBytes)
        if (rec == null) rec = open(MediaRecorder.AudioSource.MIC, sampleRate, bufBytes)
        if (rec == null) return false

        // Safety net: if another app holds/acquires the mic the state isn't RECORDING — fail gracefully.
        try { rec.startRecording() } catch (e: Exception) { rec.release(); return false }
        if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            rec.release()
            return false
        }

        record = rec
        running = true
        // The loop reads through the local rec, not the field, so stop() clearing record does not
        // affect the running loop.
        thread = Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            val hop = detector.hopSize
            val buf = ShortArray(hop)
            while (running) {
                val read = rec.read(buf, 0, hop)
                when {
                    read > 0 -> {
                        // buf is reused on the next read, so onAudio must copy what it keeps
                        // before returning.
                        onAudio?.invoke(buf, read)
                        detector.process(buf, read)
                    }
                    read < 0 -> { // error
                        // A negative read is an error code. Sleeping 50 ms avoids a busy spin, and
                        // an interrupt ends the loop.
                        try { Thread.sleep(50) } catch (ie: InterruptedException) { break }
                    }
                }
            }
        }, "WhistleMic").also { it.start() }
        return true
    }

    fun stop() {
        running = false
        // The blocking read returns within one hop, after which the loop sees running == false.
        // The join waits at most 1000 ms.
        thread?.join(1000)
        thread = null
        record?.let {
            // stop() can throw IllegalState if the device was torn down mid-flight; cleanup must never crash.
            runCatching { it.stop() }
            it.release()
        }
        record = null
    }

    private fun open(source: Int, sr: Int, bufBytes: Int): AudioRecord? = try {
        val r = AudioRecord(source, sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufBytes)
        // The constructor can yield an uninitialised record instead of throwing, so state is
        // checked and the record released.
        if (r.state == AudioRecord.STATE_INITIALIZED) r else { r.release(); null }
    } catch (e: Exception) {
        null
    }

    companion object {
        const val SAMPLE_RATE = 44100
    }
}
