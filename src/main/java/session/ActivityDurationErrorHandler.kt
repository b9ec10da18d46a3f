/*
 * Logs a failed activity-duration update with the session id and number, adding the extra pairs
 * when the error is a SessionException.
 */
package session

import logging.LoggerHolder
import ir.metrix.session.SessionException

internal class ActivityDurationErrorHandler(private val sessionFlow: SessionFlow) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        LoggerHolder.logger.error(
            "Session",
            "Error trying to update activity duration in sessionFlow",
            error,
            "Session Id" to sessionFlow.sessionIdProvider.sessionId,
            "Session Number" to sessionFlow.sessionIdProvider.sessionNumber,
            *(if (error is SessionException) error.pairs else emptyArray())
        )
        // Still marks the session paused, which pushes false to the session's active subject and
        // so schedules end detection even after the failure.
        SessionFlow.markSessionPaused(sessionFlow)
    }

}
