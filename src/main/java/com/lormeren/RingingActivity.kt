package com.lormeren

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

/** The alarm's full-screen intent opens this over the lock screen (see the manifest). */
class RingingActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    /** Closes the screen once the alarm has ended another way. */
    private val watch = object : Runnable {
        override fun run() = if (ListenerService.isRinging) { main.postDelayed(this, 500); Unit } else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ringing)
        findViewById<View>(R.id.btnFoundIt).setOnClickListener { ListenerService.stopAlarm(this); finish() }
        main.postDelayed(watch, 500)
    }

    override fun onDestroy() {
        main.removeCallbacks(watch)
        super.onDestroy()
    }
}
