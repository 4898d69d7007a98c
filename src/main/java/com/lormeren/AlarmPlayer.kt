package com.lormeren

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper

/**
 * The loud alarm: the default alarm sound looping at full alarm volume, the torch blinking while
 * it sounds when asked. It ends after [LIMIT_MS] or on [stop]; onDone then runs once, on the main thread.
 */
class AlarmPlayer(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private val cameras = context.getSystemService(CameraManager::class.java)
    private var player: MediaPlayer? = null
    private var onDone: (() -> Unit)? = null
    private var torchId: String? = null
    private var torchOn = false
    private val blink = object : Runnable {
        override fun run() { torch(!torchOn); main.postDelayed(this, BLINK_MS) }
    }

    fun start(flash: Boolean, onDone: () -> Unit) {
        this.onDone = onDone
        val audio = context.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
        // A device without an alarm sound still rings by the torch and the notification.
        player = runCatching {
            MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
                setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                isLooping = true
                prepare()
                start()
            }
        }.getOrNull()
        if (flash) {
            // No torch on the device is no error: the alarm sounds without it.
            torchId = runCatching {
                cameras.cameraIdList.first { cameras.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true }
            }.getOrNull()
            main.post(blink)
        }
        main.postDelayed({ stop() }, LIMIT_MS)
    }

    /** Ends the alarm; does nothing when none sounds. */
    fun stop() {
        val done = onDone ?: return
        onDone = null
        main.removeCallbacksAndMessages(null)
        player?.run { runCatching { stop() }; release() }
        player = null
        if (torchOn) torch(false)
        main.post(done)
    }

    private fun torch(on: Boolean) {
        torchOn = on
        torchId?.let { runCatching { cameras.setTorchMode(it, on) } }
    }

    companion object {
        const val LIMIT_MS = 60_000L
        private const val BLINK_MS = 300L
    }
}
