/*
 * On a resume, cancels the unique end-detector work by its name; the Boolean argument is ignored.
 */
package session

import androidx.work.WorkManager

internal class SessionEndDetectorCanceler(private val sessionFlow: SessionFlow) : (Boolean) -> Unit {
    override fun invoke(sessionActive: Boolean) {
        WorkManager.getInstance(sessionFlow.context).cancelUniqueWork("metrix_session_end_detector")
    }
}
