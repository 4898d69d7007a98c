package com.lormeren

import android.content.Context

object RemoteRing {
    class Poller(context: Context, isRinging: () -> Boolean, onAlarm: () -> Unit, onCancel: () -> Unit) {
        fun start() { TODO() }
        fun stop() { TODO() }
    }
    fun link(email: String) { TODO() }
    fun verify(email: String, code: String): String? = TODO()
    fun reportState(token: String, ringing: Boolean) { TODO() }
}
