/*
 * WorkManager worker that ends the current session through the shared session flow.
 */
package ir.metrix.session

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import session.SessionFlowProvider

/**
 * Runs once the app has stayed paused for the session-end delay, and ends the session.
 */
class SessionEndDetectorTask(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        SessionFlowProvider.getSessionFlow().endSession()
        // Returns success in every case, so WorkManager itself never reruns it.
        return Result.success()
    }
}
