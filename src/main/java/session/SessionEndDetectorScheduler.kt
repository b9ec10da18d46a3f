/*
 * On a pause, queues one SessionEndDetectorTask to run after the server's sessionEndDelay. The
 * unique work uses REPLACE, so each new pause restarts the countdown, and a resume before it runs
 * cancels it.
 */
package session

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import ir.metrix.session.SessionEndDetectorTask
import java.util.concurrent.TimeUnit

internal class SessionEndDetectorScheduler(private val sessionFlow: SessionFlow) : (Boolean) -> Unit {
    override fun invoke(sessionActive: Boolean) {
        OneTimeWorkRequest.Builder(SessionEndDetectorTask::class.java).run {
            addTag(sessionEndDetectorTag)
            addTag("metrix")
            addTag("SessionNumber: ${sessionFlow.sessionIdProvider.sessionNumber}")
            setInitialDelay(sessionFlow.serverConfig.sessionConfig.sessionEndDelay.toMillis(), TimeUnit.MILLISECONDS)
            WorkManager.getInstance(sessionFlow.context)
                .beginUniqueWork(sessionEndDetectorTag, ExistingWorkPolicy.REPLACE, build())
                .enqueue()
        }
    }

    /**
     * Must match the unique work name used in SessionEndDetectorCanceler, or a resume would not
     * cancel this work.
     */
    private val sessionEndDetectorTag = "metrix_session_end_detector"
}
