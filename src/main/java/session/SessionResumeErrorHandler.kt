/*
 * Handles a failed session-flow update on resume: logs the error with the session id and number,
 * then still marks the session resumed, which cancels end detection.
 */
package session

import logging.LoggerHolder

internal class SessionResumeErrorHandler(private val sessionFlow: SessionFlow) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        LoggerHolder.logger.error(
            "Session",
            "Error trying to update session flow on activity resume",
            error,
            "Session Id" to sessionFlow.sessionIdProvider.sessionId,
            "Session Number" to sessionFlow.sessionIdProvider.sessionNumber
        )
        SessionFlow.markSessionResumed(sessionFlow)
    }

}
