/*
 * WorkManager worker that asks the shared parcel sender to post the pending events.
 */
package ir.metrix.messaging

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.payload.ParcelSenderHolder

/**
 * Sends the pending events; a failed send schedules its own retry.
 */
class EventsPosterTask(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        ParcelSenderHolder.getInstance().sendPendingEvents()
        // Always returns success, so WorkManager never retries this run itself.
        return Result.success()
    }
}
