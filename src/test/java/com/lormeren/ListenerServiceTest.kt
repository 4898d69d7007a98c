package com.lormeren

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.*
import android.os.Looper
import android.view.View
import com.lormeren.engine.*
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource

/** An AudioRecord that can't be opened while [busy]. */
@Implements(AudioRecord::class)
class BusyAudioRecord {
    companion object {
        @Volatile var busy = true
        @JvmStatic @Implementation fun native_get_min_buff_size(rate: Int, channels: Int, format: Int) = if (busy) -1 else 22050
    }
    @Implementation fun native_read_in_short_array(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        Thread.sleep(2)
        return size
    }
}

@RunWith(RobolectricTestRunner::class)
class ListenerServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var service: ServiceController<ListenerService>

    @Before fun setUp() = saveTune()

    @After fun tearDown() { service.destroy() }

    private fun start() {
        ListenerService.start(app)
        service = Robolectric.buildService(ListenerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** Hands the service the intents that the app started for it, as Android would. */
    private fun deliver() {
        while (true) service.withIntent(shadowOf(app).nextStartedService ?: break).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test fun startListensThenStopActionEnds() {
        val mic = FakeMic(melody(76.0, 74.0, 72.0))
        start()
        assertTrue(ListenerService.isRunning)
        val n = nm.getNotification(1)
        assertEquals(app.getString(R.string.notif_listening), n.text(Notification.EXTRA_TITLE))
        assertEquals(Prefs.pattern(app)!!.describe(), n.text(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.action_stop_listening), n.actions[0].title)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        assertTrue(mic.hear())
        assertFalse("a different melody rings", ListenerService.isRinging)

        service.withIntent(shadowOf(n.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertFalse(ListenerService.isRunning)
        assertFalse(lock.isHeld)
        assertFalse(micOpen())
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test fun startWithoutPermissionStops() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        start()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(ListenerService.isRunning)
    }

    @Test fun whistleRingsUntilFoundItThenListeningGoesOn() {
        val cameras = app.getSystemService(CameraManager::class.java)
        val torch = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(torch).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameras).addCamera("0", torch)
        Prefs.setFlash(app, true)
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo(600_000, 0))
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val mic = FakeMic(melody(*tune.map { it + 2 }.toDoubleArray()), melody(*tune))
        start()

        // The ringing screen's Found it sends what the notification's action and swipe send.
        assertTrue(mic.hear())
        assertTrue(ListenerService.isRinging)
        assertFalse(micOpen())
        val alarm = nm.getNotification(2)
        assertEquals(app.getString(R.string.notif_ringing), alarm.text(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notif_ringing_text), alarm.text(Notification.EXTRA_TEXT))
        assertEquals(RingingActivity::class.java.name, shadowOf(alarm.fullScreenIntent).savedIntent.component!!.className)
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        assertTrue(players.last().isPlaying)
        val screen = Robolectric.buildActivity(RingingActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.btnFoundIt).performClick()
        assertTrue(screen.isFinishing)
        val found = shadowOf(app).peekNextStartedService().action
        for (sent in listOf(alarm.actions[0].actionIntent, alarm.deleteIntent)) assertEquals(found, shadowOf(sent).savedIntent.action)
        deliver()
        assertFalse(ListenerService.isRinging)
        assertFalse(shadowOf(cameras).getTorchMode("0"))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
        assertEquals(null, nm.getNotification(2))

        // The mic reopens 2 s later; the time limit ends the next alarm and closes its screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(mic.hear())
        assertTrue(ListenerService.isRinging)
        val screen2 = Robolectric.buildActivity(RingingActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlarmPlayer.LIMIT_MS + 500))
        assertFalse(ListenerService.isRinging)
        assertTrue(screen2.isFinishing)
        assertTrue(ListenerService.isRunning)
    }

    @Test @Config(shadows = [BusyAudioRecord::class])
    fun busyMicIsRetriedEvery5s() {
        BusyAudioRecord.busy = true
        start()
        assertEquals(app.getString(R.string.notif_mic_busy), nm.getNotification(1).text(Notification.EXTRA_TITLE))
        BusyAudioRecord.busy = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertFalse(micOpen())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(micOpen())
        assertEquals(app.getString(R.string.notif_listening), nm.getNotification(1).text(Notification.EXTRA_TITLE))
    }

    @Test fun reloadSwapsTheDetector() {
        val mic = FakeMic(ShortArray(0), melody(*tune.map { it + 4 }.toDoubleArray()))
        start()
        assertTrue(mic.hear())
        Prefs.setStrictness(app, Strictness.STRICT)
        ListenerService.reload(app)
        deliver()
        assertTrue(mic.hear())
        assertEquals(2, mic.opened)
        assertFalse("STRICT allows 3 semitones of transposition", ListenerService.isRinging)
    }
}
