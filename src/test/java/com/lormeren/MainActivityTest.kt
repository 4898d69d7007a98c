/*
 * Robolectric tests that drive MainActivity through its buttons and compare the on-screen texts
 * with string resources. Each test calls open() to build and resume the activity, and tap() clicks
 * a view and then runs the main looper so that posted UI updates land before the assertions.
 * Services the activity starts are only recorded by Robolectric, so the tests take the intent from
 * shadowOf(app).nextStartedService and build ListenerService themselves. Permission prompts are
 * answered by calling onRequestPermissionsResult directly. tearDown destroys the activity and any
 * service a test built.
 */
package com.lormeren

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.*
import com.lormeren.engine.Strictness
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.*
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: ActivityController<MainActivity>

    private fun open() { screen = Robolectric.buildActivity(MainActivity::class.java).setup() }

    private var service: ServiceController<ListenerService>? = null

    /**
     * tearDown reads the lateinit screen, so every test must call open() or it fails here; service
     * stays null unless a test built one.
     */
    @After fun tearDown() {
        screen.destroy()
        service?.destroy()
    }

    /**
     * Idling the main looper after the click runs whatever the click posted, so the checks that
     * follow see the updated views.
     */
    private fun tap(id: Int) {
        screen.get().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(id: Int) = screen.get().findViewById<TextView>(id).text.toString()
    private fun string(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test fun toggleNeedsPatternAndMicThenFollowsListening() {
        open()
        tap(R.id.btnToggle)
        assertEquals(string(R.string.need_pattern), text(R.id.tvStatus))
        saveTune()
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        tap(R.id.btnToggle)
        val ask = shadowOf(screen.get()).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in ask.requestedPermissions)
        // Every requested permission is answered PERMISSION_DENIED, which must leave the need_mic
        // status.
        screen.get().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(string(R.string.need_mic), text(R.id.tvStatus))

        val mic = FakeMic(melody(*tune))
        tap(R.id.btnToggle)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // IntArray fills with 0, the value of PERMISSION_GRANTED, so this reports each requested
        // permission as granted.
        screen.get().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size))
        // Robolectric only records the start request; the test builds ListenerService from that
        // intent and delivers it as start id 1.
        val service = Robolectric.buildService(ListenerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        this.service = service
        assertTrue(mic.hear())
        assertEquals(string(R.string.status_ringing), text(R.id.tvStatus))
        tap(R.id.btnStopAlarm)
        // Stop alarm sends the service a new start intent, which the test hands to the same
        // service as start id 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(string(R.string.status_on), text(R.id.tvStatus))
        assertEquals(View.GONE, screen.get().findViewById<View>(R.id.btnStopAlarm).visibility)
        assertEquals(string(R.string.action_stop_listening), text(R.id.btnToggle))

        tap(R.id.btnToggle)
        // Turning listening off only records a stop request here, so the test checks its target,
        // destroys the service itself and idles so the activity shows status_off.
        assertEquals(ListenerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(string(R.string.status_off), text(R.id.tvStatus))
    }

    @Test fun threeTakesTrainThePatternAndPlayPlaysTheLast() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = FakeMic(melody(*tune), melody(*tune), melody(*tune))
        open()
        assertEquals(string(R.string.no_pattern), text(R.id.tvPattern))
        val heard = mutableListOf<Pair<String, Int>>()
        // Each pitch text is saved with the meter's progress at that moment, so the level shown
        // beside a note can be checked.
        screen.get().findViewById<TextView>(R.id.tvPitch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) { heard += s.toString() to screen.get().findViewById<ProgressBar>(R.id.meter).progress }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        for (take in 1..3) {
            assertEquals(string(R.string.record_hint, take), text(R.id.tvRecordInfo))
            tap(R.id.btnRecord)
            assertEquals(View.VISIBLE, screen.get().findViewById<View>(R.id.meterGroup).visibility)
            assertTrue(mic.hear())
            tap(R.id.btnRecord)
        }
        // Empty texts between notes are dropped and distinct() folds repeats, leaving the order in
        // which the three notes first appeared.
        assertEquals(listOf("C6", "E6", "G6"), heard.map { it.first }.filter { it.isNotEmpty() }.distinct())
        assertTrue(heard.first { it.first == "C6" }.second > 50)
        assertEquals(Prefs.pattern(app)!!.describe(), text(R.id.tvPattern))
        assertTrue(text(R.id.tvPattern).startsWith("C6 → E6 → G6"))
        assertEquals(string(R.string.action_record_new), text(R.id.btnRecord))

        var played = 0
        // The listener adds the length of each array written to an AudioTrack, and it is
        // registered only after training, so the count starts with Play.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data.size }
        tap(R.id.btnPlay)
        assertTrue(played >= melody(*tune).size * 2)
        assertEquals(string(R.string.action_play_stop), text(R.id.btnPlay))
    }

    @Test fun failedTrainingAndCancelDropTheTakes() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The first three takes hold two notes each, too few to train; the fourth is the full
        // tune.
        val mic = FakeMic(melody(84.0, 88.0), melody(84.0, 88.0), melody(84.0, 88.0), melody(*tune))
        open()
        // With no pattern saved yet, Play has nothing to play and reports play_failed.
        tap(R.id.btnPlay)
        assertEquals(string(R.string.play_failed), text(R.id.tvRecordInfo))
        repeat(3) { tap(R.id.btnRecord); assertTrue(mic.hear()); tap(R.id.btnRecord) }
        // Three two-note takes end training with this refusal, and the button then offers a fresh
        // recording.
        assertEquals("Use at least 3 notes so random sounds can't trigger it.", text(R.id.tvRecordInfo))
        assertEquals(string(R.string.action_record_new), text(R.id.btnRecord))
        tap(R.id.btnRecord); assertTrue(mic.hear()); tap(R.id.btnRecord)
        // The hint asks for take 2, so the refused takes were discarded and this one counts as the
        // first.
        assertEquals(string(R.string.record_hint, 2), text(R.id.tvRecordInfo))
        tap(R.id.btnCancelRecord)
        // Cancel drops the single take: the hint is back at take 1 and still no pattern is saved.
        assertEquals(string(R.string.record_hint, 1), text(R.id.tvRecordInfo))
        assertEquals(string(R.string.no_pattern), text(R.id.tvPattern))
    }

    @Test fun testShowsTheMatchOrNeedsAPattern() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        tap(R.id.btnTest)
        assertEquals(string(R.string.need_pattern), text(R.id.tvTest))
        saveTune()
        // The tune is raised by 3, which is still expected to match, as in EngineTest's transposed
        // case.
        val mic = FakeMic(melody(*tune.map { it + 3 }.toDoubleArray()))
        tap(R.id.btnTest)
        assertEquals(string(R.string.action_test_stop), text(R.id.btnTest))
        assertTrue(mic.hear())
        assertEquals("Matched.", text(R.id.tvTest))
        tap(R.id.btnTest)
        // The second tap stops testing, and micOpen() must then report false.
        assertFalse(micOpen())
    }

    @Test fun settingsAreSavedReloadListeningAndSurviveARestart() {
        saveTune()
        FakeMic()
        // The service is started straight from an intent before the activity exists.
        service = Robolectric.buildService(ListenerService::class.java, Intent("com.lormeren.START")).create().startCommand(0, 1)
        open()
        // The defaults expected on a fresh screen: normal strictness and -56 for sensitivity.
        assertTrue(screen.get().findViewById<CompoundButton>(R.id.rbNormal).isChecked)
        assertEquals(string(R.string.label_sensitivity, -56), text(R.id.tvSensitivity))
        tap(R.id.rbStrict)
        screen.get().findViewById<SeekBar>(R.id.seekSensitivity).progress = -40
        tap(R.id.swFlash)
        // generateSequence drains the queue of started services until it returns null; the three
        // changes above must add up to three RELOAD intents.
        assertEquals(3, generateSequence { shadowOf(app).nextStartedService }.count { it.action == "com.lormeren.RELOAD" })
        // Destroying and reopening the activity checks that the choices come back from storage,
        // and Prefs is read directly to confirm them.
        screen.destroy()
        open()
        assertTrue(screen.get().findViewById<CompoundButton>(R.id.rbStrict).isChecked)
        assertEquals(string(R.string.label_sensitivity, -40), text(R.id.tvSensitivity))
        assertTrue(screen.get().findViewById<CompoundButton>(R.id.swFlash).isChecked)
        assertEquals(Strictness.STRICT, Prefs.strictness(app))
        // A delta of 0.0 requires exactly -40.
        assertEquals(-40.0, Prefs.minLevelDb(app), 0.0)
    }
}
