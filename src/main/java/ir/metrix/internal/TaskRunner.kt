/*
 * Sends tasks to one named worker thread in submission order and logs any Exception a task throws,
 * so the thread keeps serving later tasks.
 */
package ir.metrix.internal

import android.os.Handler
import android.os.Looper
import ir.metrix.internal.utils.common.Time
import logging.LoggerHolder
import java.util.concurrent.Executors

/**
 * Runs the SDK's work: in order on one worker thread, or on the main looper.
 */
object TaskRunner {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "metrix-worker") }

    fun runOnWorker(task: () -> Unit) {
        worker.execute {
            try {
                task()
            } catch (e: Exception) {
                LoggerHolder.logger.error("TaskRunner", "Error in a worker task", e)
            }
        }
    }

    /**
     * The delay is kept by the main looper's clock; the task then runs on the worker.
     */
    fun runOnWorker(delay: Time, task: () -> Unit) {
        // postDelayed counts uptime, which stops during deep sleep, so the wall-clock wait can be
        // longer than the delay.
        Handler(Looper.getMainLooper()).postDelayed({ runOnWorker(task) }, delay.toMillis())
    }

    fun runOnUi(task: () -> Unit) {
        // Always posts, so the task runs later even when this is called on the main thread.
        Handler(Looper.getMainLooper()).post(task)
    }
}
