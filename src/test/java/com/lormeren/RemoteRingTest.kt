package com.lormeren

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.lormeren.stubs.RemoteRingServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

    @Test fun otherDeviceRingsAndCancels() {
        val app = RuntimeEnvironment.getApplication()
        RemoteRing.server = base
        RemoteRing.link("a@b.c")
        Prefs.setRemote(app, "a@b.c", RemoteRing.verify("a@b.c", RemoteRingServer.codes["a@b.c"]!!))
        saveTune()
        FakeMic()
        RemoteRing.server = "http://127.0.0.1:1" // the first poll fails: polling must go on
        val service = Robolectric.buildService(ListenerService::class.java, Intent("com.lormeren.START")).create().startCommand(0, 1)
        try {
            Thread.sleep(1000)
            RemoteRing.server = base
            http("/ring", email)
            assertTrue(waitFor { ListenerService.isRinging })
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            assertTrue(nm.allNotifications.any { "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" == app.getString(R.string.notif_ringing_remote) })
            assertTrue(waitFor { http("/status?$email") == "ringing" })
            http("/cancel", email)
            assertTrue(waitFor { !ListenerService.isRinging })
            assertTrue(waitFor { http("/status?$email") == "idle" })
            assertTrue(ListenerService.isRunning)
        } finally {
            service.destroy()
            server.stop(0)
        }
    }
}
