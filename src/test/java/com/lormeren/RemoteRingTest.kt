package com.lormeren

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.lormeren.engine.WhistlePattern
import com.lormeren.stubs.RemoteRingServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class RemoteRingTest {
    private val server = RemoteRingServer.start(0)
    private val base = "http://127.0.0.1:${server.address.port}"
    private val email = "email=a%40b.c"

    private fun http(path: String, body: String? = null) = (URL(base + path).openConnection() as HttpURLConnection).run {
        if (body != null) { doOutput = true; outputStream.use { it.write(body.toByteArray()) } }
        inputStream.bufferedReader().use { it.readText() }
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) { assertTrue(System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }

    @Test fun otherDeviceRingsAndCancels() {
        val app = RuntimeEnvironment.getApplication()
        RemoteRing.server = base
        RemoteRing.link("a@b.c")
        Prefs.setRemote(app, "a@b.c", RemoteRing.verify("a@b.c", RemoteRingServer.codes["a@b.c"]!!))
        Prefs.setPattern(app, WhistlePattern(listOf(-2.0, 0.0, 2.0), 80.0, listOf(300.0, 300.0), 250.0))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(5); return size // zeros: silence
                }
            }
        }
        RemoteRing.server = "http://127.0.0.1:1" // the first poll fails: polling must go on
        val service = Robolectric.buildService(ListenerService::class.java, Intent("com.lormeren.START")).create().startCommand(0, 1)
        try {
            Thread.sleep(1000)
            RemoteRing.server = base
            http("/ring", email)
            waitFor { ListenerService.isRinging }
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            assertTrue(nm.allNotifications.any { "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" == app.getString(R.string.notif_ringing_remote) })
            waitFor { http("/status?$email") == "ringing" }
            http("/cancel", email)
            waitFor { !ListenerService.isRinging }
            waitFor { http("/status?$email") == "idle" }
            assertTrue(ListenerService.isRunning)
        } finally {
            service.destroy()
            server.stop(0)
        }
    }
}
