/*
 * Robolectric tests of linking an email to the remote-ring server and of a ring and cancel sent
 * from another device. Each test starts RemoteRingServer on a free local port, points
 * RemoteRing.server at it and stops it in tearDown. http() talks to the server as the other device
 * would, answer() fills in and presses the latest dialog, and conditions that change off the main
 * thread are checked through waitFor.
 */
package com.lormeren

import android.app.*
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lormeren.stubs.RemoteRingServer
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class RemoteRingTest {
    private val server = RemoteRingServer.start(0)
    private val base = "http://127.0.0.1:${server.address.port}"
    private val email = "email=a%40b.c"

    @After fun tearDown() = server.stop(0)

    /**
     * A body sets doOutput, which makes HttpURLConnection send a POST; without one it is a GET. An
     * error status such as 403 makes inputStream throw, which fails the test.
     */
    private fun http(path: String, body: String? = null) = (URL(base + path).openConnection() as HttpURLConnection).run {
        if (body != null) { doOutput = true; outputStream.use { it.write(body.toByteArray()) } }
        inputStream.bufferedReader().use { it.readText() }
    }

    private val app = RuntimeEnvironment.getApplication()

    /** Types [text] into the open dialog and presses its [button]. */
    private fun answer(text: String?, button: Int = AlertDialog.BUTTON_POSITIVE) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // A null text leaves the field alone, for dialogs that only need a button press.
        text?.let { (shadowOf(dialog).view as EditText).setText(it) }
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shown() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test fun linkAndUnlinkOnTheMainScreen() {
        RemoteRing.server = base
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val remote = screen.findViewById<TextView>(R.id.tvRemote)
        assertEquals(app.getString(R.string.remote_intro), remote.text.toString())
        screen.findViewById<View>(R.id.btnRemote).performClick()
        // a.b.c has no @ and is refused with remote_bad_email.
        answer("a.b.c")
        assertEquals(app.getString(R.string.remote_bad_email), shown())
        answer("a@b.c")
        assertTrue(waitFor { shown() == app.getString(R.string.remote_code_message, "a@b.c") })
        // A wrong code gets 403 from /verify, which the app shows as a "Wrong code" message.
        answer("x")
        assertTrue(waitFor { shown().startsWith("Wrong code") })
        // codes holds the code the server made at /link; /verify removes it and answers with a
        // token.
        answer(RemoteRingServer.codes["a@b.c"])
        assertTrue(waitFor { Prefs.remoteToken(app) != null })
        assertEquals(app.getString(R.string.remote_linked, "a@b.c"), remote.text.toString())
        screen.findViewById<View>(R.id.btnRemote).performClick()
        // Confirming the unlink dialog clears the token and restores the intro text.
        answer(null)
        assertEquals(null, Prefs.remoteToken(app))
        assertEquals(app.getString(R.string.remote_intro), remote.text.toString())
    }

    @Test fun otherDeviceRingsAndCancels() {
        RemoteRing.server = base
        RemoteRing.link("a@b.c")
        // verify's token is stored as Prefs.setRemote would after the dialogs, so the service can
        // poll as the owner.
        Prefs.setRemote(app, "a@b.c", RemoteRing.verify("a@b.c", RemoteRingServer.codes["a@b.c"]!!))
        saveTune()
        FakeMic()
        RemoteRing.server = "http://127.0.0.1:1" // the first poll fails: polling must go on
        val service = Robolectric.buildService(ListenerService::class.java, Intent("com.lormeren.START")).create().startCommand(0, 1)
        try {
            // This gives the service time to try polling the unreachable port before the address
            // is switched back.
            Thread.sleep(1000)
            RemoteRing.server = base
            // The ring is queued for the email, and the service receives it when it next polls
            // with its token.
            http("/ring", email)
            assertTrue(waitFor { ListenerService.isRinging })
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            assertTrue(nm.allNotifications.any { "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" == app.getString(R.string.notif_ringing_remote) })
            // The service reports ringing through /state, which /status then returns.
            assertTrue(waitFor { http("/status?$email") == "ringing" })
            http("/cancel", email)
            assertTrue(waitFor { !ListenerService.isRinging })
            assertTrue(waitFor { http("/status?$email") == "idle" })
            // Cancelling stops only the ringing; the service keeps running.
            assertTrue(ListenerService.isRunning)
        } finally {
            service.destroy()
        }
    }
}
