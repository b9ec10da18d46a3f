/*
 * Called with an activity's name on resume: records it in the session flow, logs the last
 * activity, then marks the session active, which cancels any pending end-detector work.
 */
package session

import logging.LoggerHolder

internal class ActivityResumeHandler(private val sessionFlow: SessionFlow) : (String) -> Unit {
    override fun invoke(activity: String) = onActivityResumed(activity)

    private fun onActivityResumed(activity: String) {
        sessionFlow.resumeActivity(activity)
        LoggerHolder.logger.debug(
            "Session",
            "SessionFlow was updated due to activity resume",
            "Session Id" to sessionFlow.sessionIdProvider.sessionId,
            "Session Number" to sessionFlow.sessionIdProvider.sessionNumber,
            "Last Activity" to sessionFlow.sessionActivities.last()
        )
        SessionFlow.markSessionResumed(sessionFlow)
    }
}
