package com.lormeren

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Client of the remote-ring server: linking by a mailed code, polling for commands, reporting state. */
object RemoteRing {
    /** The server's address, the one setting. */
    @Volatile var server: String = System.getProperty("lormeren.server") ?: "http://127.0.0.1:8765"
    const val POLL_MS = 3000L

    private class Refused : IOException("403")

    /** Asks the server to mail a one-time code to [email]. */
    fun link(email: String) { request("/link", form("email" to email)) }

    /** The token for the mailed [code], null when the code is wrong. */
    fun verify(email: String, code: String): String? =
        try { request("/verify", form("email" to email, "code" to code)) } catch (e: Refused) { null }

    /** Best effort: errors are dropped, the next change reports again. */
    fun reportState(token: String, ringing: Boolean) {
        runCatching { request("/state", form("token" to token, "ringing" to "$ringing")) }
    }

    private fun form(vararg fields: Pair<String, String>) =
        fields.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }

    /** POSTs [form], or GETs it as the query; the answer's text. */
    private fun request(path: String, form: String, post: Boolean = true): String {
        val c = URL(server + path + if (post) "" else "?$form").openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 10_000
        try {
            if (post) { c.doOutput = true; c.outputStream.use { it.write(form.toByteArray()) } }
            if (c.responseCode == 403) throw Refused()
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
            return c.inputStream.bufferedReader().use { it.readText() }.trim()
        } finally { c.disconnect() }
    }

    /** Asks the server for the other device's commands every [POLL_MS] on its own thread, through network errors. */
    class Poller(
        private val context: Context,
        private val isRinging: () -> Boolean,
        private val onAlarm: () -> Unit,
        private val onCancel: () -> Unit,
    ) {
        private var thread: Thread? = null

        fun start() {
            thread = Thread({
                while (true) {
                    runCatching {
                        val token = Prefs.remoteToken(context) ?: return@runCatching
                        when (request("/poll", form("token" to token), post = false)) {
                            "ring" -> if (!isRinging()) onAlarm()
                            "cancel" -> onCancel()
                        }
                    }
                    try { Thread.sleep(POLL_MS) } catch (e: InterruptedException) { break }
                }
            }, "RemotePoll").also { it.start() }
        }

        fun stop() {
            thread?.interrupt()
            thread = null
        }
    }
}
