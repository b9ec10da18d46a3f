/*
 * Called with an activity's name when it pauses: adds the time since that activity's start to its
 * duration, logs the new total, then marks the session paused.
 */
package session

import logging.LoggerHolder

internal class ActivityDurationUpdateHandler(private val sessionFlow: SessionFlow) : (String) -> Unit {
    override fun invoke(activity: String) = onActivityDurationUpdated(activity)

    private fun onActivityDurationUpdated(activity: String) {
        // Throws SessionException if the flow is empty or the last activity has a different name,
        // and then the log and the pause mark below are skipped.
        sessionFlow.updateActivityDuration(activity)
        LoggerHolder.logger.info(
            "Session",
            "Activity duration was updated in the sessionFlow",
            "Session Id" to sessionFlow.sessionIdProvider.sessionId,
            "Session Number" to sessionFlow.sessionIdProvider.sessionNumber,
            "Activity" to sessionFlow.sessionActivities.last().name,
            "Duration" to sessionFlow.sessionActivities.last().duration
        )
        SessionFlow.markSessionPaused(sessionFlow)
    }
}
