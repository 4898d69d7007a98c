package com.lormeren

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.lormeren.engine.RollingMatcher
import com.lormeren.engine.WhistleDetector
import com.lormeren.engine.WhistlePattern

/**
 * Foreground service that listens on the mic and rings the alarm. Lifecycle notes:
 *
 * - It is launched from the app's own UI (`startForegroundService`). Once running,
 *   START_STICKY lets Android bring it back after a kill; the restart arrives with
 *   a null intent and re-enters [beginForeground], which repromotes it.
 *
 * - The microphone is acquired only *after* [startForeground] succeeds (its
 *   `microphone` type requires the service to already be foreground).
 *
 * - A failed `startForeground` shows a "Tap to resume listening" notification that
 *   reopens the app; from there [beginForeground] repromotes.
 */
class ListenerService : Service() {

    private lateinit var alarm: AlarmPlayer
    private var micListener: MicListener? = null
    private var remotePoller: RemoteRing.Poller? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * All state flags, mic restarts and alarm callbacks are funnelled through this main-thread
     * handler, so they never race each other.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        alarm = AlarmPlayer(this)
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_LISTEN, getString(R.string.channel_listening), NotificationManager.IMPORTANCE_LOW)
        )
        // IMPORTANCE_HIGH + full-screen intent so the alarm notification can take over
        // the screen when locked (RingingActivity).
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ALARM, getString(R.string.channel_alarm), NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null) // the alarm itself is played by AlarmPlayer
            }
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopSelf()
                // NOT_STICKY so that a deliberate STOP is never brought back to life.
                return START_NOT_STICKY
            }
            ACTION_RELOAD -> {
                // Pattern/threshold changed: swap the detector, keep listening, re-sync remote. Only
                // touch the mic if listening is running and no alarm is ringing; the mic restarts
                // after the alarm ends.
                if (isRunning && !isRinging) { stopMic(); startMic() }
                syncRemote()
                return START_STICKY
            }
            ACTION_STOP_ALARM -> {
                // The alarm stops, but listening stays on. The mic was stopped while it rang and
                // restarts from AlarmPlayer's onDone, so nothing else to do here.
                if (!isRunning) {
                    // No running session: do not restart listening, just self-terminate.
                    stopSelf()
                    return START_STICKY
                }
                alarm.stop()
                return START_STICKY
            }
        }
        // START, or a sticky restart with a null intent. beginForeground() is idempotent.
        beginForeground()
        return START_STICKY
    }

    private fun beginForeground() {
        val pattern = Prefs.pattern(this)

        // startForeground may throw ForegroundServiceStartNotAllowedException on Android
        // 12+ if the start isn't exempt and not from the foreground. Fall back to a
        // tap-to-resume notification and stop.
        try {
            // startForegroundService requires startForeground to be called promptly, so the
            // service is promoted first, before any early exit. The microphone type only exists
            // from API 30; older versions pass 0.
            ServiceCompat.startForeground(
                this, NOTIF_LISTEN,
                listeningNotification(pattern, micOk = true),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0,
            )
        } catch (e: Exception) {
            // A foreground start that was refused cannot be retried from here, so the service ends
            // and waits for a user tap.
            showResumeNotification()
            stopSelf()
            return
        }

        // This runs after promotion on purpose: a start with no pattern or no RECORD_AUDIO grant
        // still satisfies the startForeground call before it stops.
        if (pattern == null || !hasMicPermission()) { stopSelf(); return }

        // A repeated START or a sticky restart only re-promotes. Without this guard a second wake
        // lock and mic would be opened.
        if (isRunning) return // already up; re-promotion only
        isRunning = true

        // Keep the CPU awake for the duration of listening so the mic keeps delivering audio.
        acquireWakeLock()
        // Order matters: isRunning must already be true, or startMic and syncRemote return without
        // doing anything.
        startMic()
        syncRemote() // begin the remote-alarm session (if configured)
        notifyState()
    }

    private fun startMic() {
        // Delayed retries and resumes can fire after ringing began or the session ended. These
        // guards make those calls no-ops, and they keep a second mic from being opened.
        if (micListener != null || isRinging || !isRunning) return
        val pattern = Prefs.pattern(this) ?: return
        val matcher = RollingMatcher(pattern, Prefs.strictness(this))
        // The detector calls back on the mic thread, so the matcher is only touched there. The
        // match itself is posted to the main thread.
        val detector = WhistleDetector(MicListener.SAMPLE_RATE, { note -> if (matcher.add(note).matched) main.post { onWhistleMatched() } })
            .apply { tracker.minLevelDb = Prefs.minLevelDb(this@ListenerService) }
        val listener = MicListener(detector)
        if (listener.start()) {
            micListener = listener
            updateListeningNotification(pattern, micOk = true)
        } else {
            updateListeningNotification(pattern, micOk = false)
            // This retries every 5 000 ms until the mic opens. The guards above stop the retry
            // chain once the session ends or the alarm rings.
            main.postDelayed({ startMic() }, RETRY_MIC_MS) // retry — the service lives as long as listening
        }
    }

    private fun stopMic() {
        micListener?.stop()
        micListener = null
    }

    /**
     * A local mic cue, or — when [remote] is true — an alert that the *other* phone
     * asked this one to ring. Both ring the alarm; the notification text tells them apart.
     */
    private fun onWhistleMatched(remote: Boolean = false) {
        // A second local match, or a remote alarm that arrives while already ringing, is ignored.
        if (isRinging || !isRunning) return
        // This frees the mic before the alarm plays. stop() may block for up to 1 s joining the
        // mic thread.
        stopMic() // free the mic while the alarm rings
        isRinging = true

        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIF_ALARM, alarmNotification(remote))

        // The callback fires when the alarm ends for any reason, and it leads to the mic resuming.
        alarm.start(Prefs.flash(this)) { onAlarmFinished() }
        reportRemoteState(true)
        notifyState()
    }

    private fun onAlarmFinished() {
        // Clear the ringing state, tell the other device we're idle again, then resume listening.
        isRinging = false
        getSystemService(NotificationManager::class.java).cancel(NOTIF_ALARM)
        reportRemoteState(false)
        notifyState()
        // The mic reopens 2 000 ms after the alarm ends. startMic's guards cover a stop or a new
        // alarm in between.
        main.postDelayed({ startMic() }, MIC_RESUME_DELAY_MS) // resume the mic shortly after the alarm ends
    }

    // --- Remote ring (second, independent session) ----------------------------

    /** Start/stop the remote poller to match config + service state. Idempotent. */
    private fun syncRemote() {
        // This depends on isRunning, so calling it before beginForeground sets the flag would stop
        // the poller.
        val shouldRun = isRunning && Prefs.remoteToken(this) != null
        if (shouldRun) {
            if (remotePoller == null) {
                remotePoller = RemoteRing.Poller(applicationContext,
                    isRinging = { isRinging },
                    onAlarm = { main.post { onWhistleMatched(remote = true) } },
                    onCancel = { main.post { if (isRinging) alarm.stop() } },
                ).also { it.start() }
            }
        } else {
            remotePoller?.stop()
            remotePoller = null
        }
    }

    /** Best-effort push of "ringing"/"idle" to the other device (so its pill shows our state). */
    private fun reportRemoteState(ringing: Boolean) {
        val token = Prefs.remoteToken(this) ?: return
        // The network call stays off the main thread. Its result is not checked.
        Thread { RemoteRing.reportState(token, ringing) }.start()
    }

    override fun onDestroy() {
        remotePoller?.stop()
        remotePoller = null
        alarm.stop()
        // The flags are cleared before the handler queue is purged, so any callback already
        // running returns early.
        isRunning = false
        isRinging = false
        // This drops pending mic retries and resumes and any queued match posts.
        main.removeCallbacksAndMessages(null)
        stopMic()
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        getSystemService(NotificationManager::class.java).cancel(NOTIF_ALARM)
        notifyState()
        super.onDestroy()
    }

    /** Signals a listening/ringing transition so the UI stays in sync, always on the main thread. */
    private fun notifyState() { main.post { onStateChanged?.invoke() } }

    private fun hasMicPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun acquireWakeLock() {
        val pm = getSystemService(PowerManager::class.java)
        // The lock has no timeout; it is released only in onDestroy.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LormeRen:listen").apply { acquire() }
    }

    // --- notifications --------------------------------------------------------

    /** Tap-through to the app. */
    private fun openAppIntent(): PendingIntent = PendingIntent.getActivity(
        this, 0,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** The full-screen target: launches the ringing screen over a locked display. */
    private fun ringingScreenIntent(): PendingIntent = PendingIntent.getActivity(
        this, 1,
        Intent(this, RingingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * Separate request codes keep the delete intent and the "found it" action as distinct
     * PendingIntents even when the action is the same.
     */
    private fun serviceIntent(action: String, requestCode: Int): PendingIntent =
        PendingIntent.getService(
            this, requestCode,
            intent(this, action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun listeningNotification(pattern: WhistlePattern?, micOk: Boolean): Notification =
        NotificationCompat.Builder(this, CHANNEL_LISTEN)
            .setSmallIcon(R.drawable.ic_stat_whistle)
            .setContentTitle(getString(if (micOk) R.string.notif_listening else R.string.notif_mic_busy))
            .setContentText(pattern?.describe().orEmpty())
            .setOngoing(true)
            .setContentIntent(openAppIntent())
            .addAction(0, getString(R.string.action_stop_listening), serviceIntent(ACTION_STOP, 1))
            .build()

    private fun updateListeningNotification(pattern: WhistlePattern?, micOk: Boolean) {
        getSystemService(NotificationManager::class.java)
            .notify(NOTIF_LISTEN, listeningNotification(pattern, micOk))
    }

    private fun alarmNotification(remote: Boolean): Notification =
        NotificationCompat.Builder(this, CHANNEL_ALARM)
            .setSmallIcon(R.drawable.ic_stat_whistle)
            .setContentTitle(getString(R.string.notif_ringing))
            .setContentText(getString(if (remote) R.string.notif_ringing_remote else R.string.notif_ringing_text))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(ringingScreenIntent())
            .setFullScreenIntent(ringingScreenIntent(), true) // screen over the lock screen
            // Swiping the notification away silences the alarm; listening stays on.
            .setDeleteIntent(serviceIntent(ACTION_STOP_ALARM, 2))
            .addAction(0, getString(R.string.action_found_it), serviceIntent(ACTION_STOP_ALARM, 3))
            .build()

    /**
     * Shown when startForeground fails. Tapping it opens the app *from a user action*,
     * which exempts starting the service into the foreground — so a single tap
     * re-promotes listening and clears this.
     */
    private fun showResumeNotification() {
        val n = NotificationCompat.Builder(this, CHANNEL_LISTEN)
            .setSmallIcon(R.drawable.ic_stat_whistle)
            .setContentTitle(getString(R.string.notif_paused))
            .setContentText(getString(R.string.notif_paused_text))
            .setAutoCancel(true)
            .setContentIntent(openAppIntent())
            .build()
        getSystemService(NotificationManager::class.java).notify(NOTIF_RESUME, n)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_LISTEN = "listening"
        private const val CHANNEL_ALARM = "alarm"
        /**
         * Distinct IDs let the alarm and resume notifications coexist with the ongoing listening
         * one instead of replacing it.
         */
        private const val NOTIF_LISTEN = 1
        private const val NOTIF_ALARM = 2
        private const val NOTIF_RESUME = 3
        private const val RETRY_MIC_MS = 5_000L
        private const val MIC_RESUME_DELAY_MS = 2_000L

        private const val ACTION_START = "com.lormeren.START"
        private const val ACTION_STOP = "com.lormeren.STOP"
        private const val ACTION_STOP_ALARM = "com.lormeren.STOP_ALARM"
        private const val ACTION_RELOAD = "com.lormeren.RELOAD"

        /** True while the listening session is active. */
        @Volatile var isRunning = false
            private set

        /** True while the alarm is sounding and the mic sampling is paused. */
        @Volatile var isRinging = false
            private set

        /** Invoked on the main handler whenever the listening or ringing state changes. */
        var onStateChanged: (() -> Unit)? = null

        private fun intent(ctx: Context, action: String) =
            Intent(ctx, ListenerService::class.java).setAction(action)

        /** Starts listening as a foreground service. */
        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, intent(ctx, ACTION_START))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ListenerService::class.java))
        }

        /**
         * Stops the alarm, listening stays on. Deliberately does NOT (re)start the service
         * when it isn't running.
         */
        fun stopAlarm(ctx: Context) {
            // Only a running service receives this. Otherwise nothing is started just to silence
            // an alarm.
            if (isRunning) ctx.startService(intent(ctx, ACTION_STOP_ALARM))
        }

        /** Settings changed: re-create the local detector and re-sync the remote session (no foreground churn). */
        fun reload(ctx: Context) {
            // Without a running session there is no detector to swap, so nothing is sent.
            if (isRunning) ctx.startService(intent(ctx, ACTION_RELOAD))
        }
    }
}
