// A stand-in for the phone around the app, run by the README's start command (not by `mvn test`).
package com.lormeren.stubs

import android.app.*
import android.content.Intent
import android.media.AudioRecord
import android.media.RingtoneManager
import android.os.Looper
import android.view.*
import android.widget.*
import com.lormeren.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.*
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.*
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class Launcher {
    private val app = RuntimeEnvironment.getApplication()
    private val phone = shadowOf(app)
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private var service: ServiceController<ListenerService>? = null
    private val fullScreens = mutableSetOf<Notification>()
    private var asked: Any? = null
    private val top get() = activities.last().get()
    private val dialog get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    private val dialogViews get() = views(dialog!!.window!!.decorView)

    @Test
    fun run() {
        val wav = System.getProperty("wav")?.let { readWav(File(it)) } ?: ShortArray(0)
        val mics = ConcurrentHashMap<AudioRecord, Mic>()
        ShadowAudioRecord.setSourceProvider { mics.computeIfAbsent(it) { Mic(wav) } }
        val alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), ShadowMediaPlayer.MediaInfo(600_000, 0))
        open(Intent(app, MainActivity::class.java))
        pump()
        val given = System.getProperty("steps").orEmpty()
        val steps = if (given.startsWith("@")) follow(File(given.drop(1))) else given.split(';').asSequence()
        for (step in steps.map(String::trim).filter(String::isNotEmpty)) {
            println("> $step")
            val arg = step.substringAfter(' ', "")
            when (step.substringBefore(' ')) {
                "tap" -> find(arg).performClick()
                "type" -> dialogViews.filterIsInstance<EditText>().first().setText(arg)
                "button" -> dialogViews.filterIsInstance<Button>().first { it.text.toString() == arg }.performClick()
                "action" -> nm.allNotifications.flatMap { it.actions.orEmpty().asList() }.first { it.title == arg }.actionIntent.send()
                "seek" -> (find(arg.substringBefore(' ')) as SeekBar).progress = arg.substringAfter(' ').toInt()
                "recreate" -> activities.last().recreate()
                "wait" -> repeat((arg.toDouble() * 20).toInt()) { pass() }
                else -> error("unknown step: $step")
            }
            pump()
        }
        service?.destroy()
    }

    /** 50 ms of the main looper's clock and of real time. */
    private fun pass() {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        react()
    }

    /** The steps that are written to [file] while the app runs, up to a line "quit". */
    private fun follow(file: File) = sequence {
        var done = 0
        while (true) {
            val lines = file.readLines()
            for (line in lines.drop(done)) if (line.trim() == "quit") return@sequence else yieldAll(line.split(';'))
            done = lines.size
            pass()
        }
    }

    private fun find(name: String): View {
        val id = R.id::class.java.getField(name).getInt(null)
        return dialog?.findViewById(id) ?: top.findViewById(id)
    }

    private fun open(i: Intent) {
        activities.lastOrNull()?.pause()?.stop()
        activities += Robolectric.buildActivity(Class.forName(i.component!!.className).asSubclass(Activity::class.java), i).setup()
    }

    private fun pump() {
        react()
        val d = dialog
        println("== " + top.javaClass.simpleName + if (d != null) " (dialog)" else "")
        for (v in views(d?.window?.decorView ?: top.findViewById(android.R.id.content)).filter { it.isShown }) {
            val id = if (v.id ushr 24 == 0x7f) "[${v.resources.getResourceEntryName(v.id)}] " else ""
            when (v) {
                is CompoundButton -> println("$id${if (v.isChecked) "(x)" else "( )"} ${v.text}")
                is TextView -> if (v.text.isNotEmpty()) println("$id${v.text}")
                is ProgressBar -> println("$id${v.progress}")
            }
        }
        for (n in nm.allNotifications) {
            val texts = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { n.extras.getCharSequence(it) }
            println("-- notification: " + (texts + n.actions.orEmpty().map { "action: " + it.title }).joinToString(" | "))
        }
    }

    /** Does what the phone does for what the app asked, until nothing is left. */
    private fun react() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val s = service
            if (phone.nextStoppedService != null || s != null && shadowOf(s.get()).isStoppedBySelf) {
                s?.destroy(); service = null; continue
            }
            val i = phone.nextStartedService
            if (i != null) {
                service = (s ?: Robolectric.buildService(ListenerService::class.java, i).create()).withIntent(i).startCommand(0, 0)
                continue
            }
            val full = nm.allNotifications.firstOrNull { it.fullScreenIntent != null && fullScreens.add(it) }
            // Each full-screen intent is sent once for each notification, whereas Android may show
            // a heads-up notification instead, for example while the phone is unlocked and in use.
            if (full != null) { full.fullScreenIntent.send(); continue }
            // The permission dialog's intent names no component: Allow is tapped below.
            val a = phone.nextStartedActivity
            if (a != null) { if (a.component != null) open(a); continue }
            val r = shadowOf(top).lastRequestedPermission
            if (r != null && r !== asked) {
                asked = r
                // A real phone shows a permission prompt that the user may refuse; here every
                // requested permission is granted at once and reported as granted.
                phone.grantPermissions(*r.requestedPermissions)
                top.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size)) // 0: granted
                continue
            }
            if (!top.isFinishing) return
            activities.removeLast().pause().stop().destroy()
            activities.last().restart().resume()
        }
    }

    private fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    /** The samples of a 16-bit mono WAV file's "data" chunk. */
    private fun readWav(f: File): ShortArray {
        val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var p = 12
        while (String(b.array(), p, 4) != "data") p += 8 + b.getInt(p + 4)
        return ShortArray(b.getInt(p + 4) / 2) { b.getShort(p + 8 + 2 * it) }
    }

    /** One opened AudioRecord: the WAV from its start, then silence, no faster than 44.1 kHz. */
    private class Mic(val wav: ShortArray) : ShadowAudioRecord.AudioRecordSource {
        var pos = 0
        val t0 = System.currentTimeMillis()

        /**
         * Unlike AudioRecord, whose non-blocking read returns at once with only what is buffered,
         * this read ignores isBlocking, always fills and returns the full size, and sleeps so that
         * samples keep pace with real time.
         */
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            for (i in 0 until size) data[offset + i] = wav.getOrElse(pos++) { 0 }
            Thread.sleep(maxOf(0, t0 + pos * 1000L / MicListener.SAMPLE_RATE - System.currentTimeMillis()))
            return size
        }
    }
}
