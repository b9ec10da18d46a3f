/*
 * LoggerHolder exposes one Logger. Its level methods and its LogEntry builder all end in write,
 * which joins the data pairs onto the message and prints through Log.println under a tag prefixed
 * with Metrix. LogEntry is an inner class, so every entry shares the logger's map of last write
 * times per throttle key.
 */
package logging

import android.util.Log
import ir.metrix.internal.utils.common.Clock
import ir.metrix.internal.utils.common.Time
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the SDK's one logger.
 */
object LoggerHolder {
    @JvmStatic
    val logger = Logger()
}

/**
 * Writes the SDK's log lines to android.util.Log under the "Metrix" prefix.
 */
class Logger {
    /**
     * Milliseconds of the last written entry for each throttle key; entries that are skipped leave
     * it unchanged.
     */
    private val lastLogTimes = ConcurrentHashMap<String, Long>()

    fun trace(tag: String, message: String, vararg data: Pair<String, Any?>) =
        write(Log.VERBOSE, tag, message, null, data)

    fun debug(tag: String, message: String, vararg data: Pair<String, Any?>) =
        write(Log.DEBUG, tag, message, null, data)

    fun info(tag: String, message: String, vararg data: Pair<String, Any?>) =
        write(Log.INFO, tag, message, null, data)

    fun warn(tag: String, message: String, vararg data: Pair<String, Any?>) =
        write(Log.WARN, tag, message, null, data)

    fun error(tag: String, message: String, vararg data: Pair<String, Any?>) =
        write(Log.ERROR, tag, message, null, data)

    fun error(tag: String, message: String, error: Throwable?, vararg data: Pair<String, Any?>) =
        write(Log.ERROR, tag, message, error, data)

    /**
     * Both start an empty builder, and only the level differs: ERROR here, INFO for newEntry.
     */
    fun errorLog() = LogEntry(Log.ERROR)

    fun newEntry() = LogEntry(Log.INFO)

    private fun write(level: Int, tag: String, message: String, error: Throwable?, data: Array<out Pair<String, Any?>>) {
        // A message Sent with Count 3 and Id null gives "Sent  Count: 3, Id: null", with two
        // spaces after the message.
        val text = if (data.isEmpty()) message else data.joinToString(", ", "$message  ") { "${it.first}: ${it.second}" }
        // A non-null error adds its stack trace after a newline.
        Log.println(level, "Metrix.$tag", if (error == null) text else text + "\n" + Log.getStackTraceString(error))
    }

    /**
     * One log line built step by step. An entry with a throttle key is not written when another
     * entry under that key was written within the throttle time; its action runs instead.
     */
    inner class LogEntry(private val level: Int) {
        private var tag = ""
        private var message = ""
        private var error: Throwable? = null
        private val data = mutableListOf<Pair<String, Any?>>()
        private var throttleKey: String? = null
        private var throttleTime: Time? = null
        private var throttledAction: (() -> Unit)? = null

        fun message(message: String) = apply { this.message = message }
        fun withTag(tag: String) = apply { this.tag = tag }
        fun withError(error: Throwable) = apply { this.error = error }
        fun withData(key: String, value: Any?) = apply { data.add(key to value) }
        fun throttle(key: String, time: Time, action: () -> Unit) = apply {
            throttleKey = key
            throttleTime = time
            throttledAction = action
        }

        fun log() {
            val key = throttleKey
            if (key != null) {
                val now = Clock.now().toMillis()
                val last = lastLogTimes[key]
                // With 10 s and entries at 0, 4 and 12 s: the first is written, the second runs
                // the action, and the third is written and starts a new window.
                if (last != null && now - last < throttleTime!!.toMillis()) {
                    throttledAction?.invoke()
                    return
                }
                lastLogTimes[key] = now
            }
            // An empty message falls back to the error's message, or to an empty line.
            write(level, tag, message.ifEmpty { error?.message ?: "" }, error, data.toTypedArray())
        }
    }
}
