/*
 * Tracks the activities of the current session in a persisted list and turns resume, pause and end
 * signals into session state. A resume into an empty list starts a session with a new id and an
 * incremented number, and stores a start event only for the very first session. Pause and resume
 * handlers call updateActivityDuration or resumeActivity, then markSessionPaused or
 * markSessionResumed, which push false or true into a subject: false schedules end detection and
 * true cancels it. endSession stores a stop event, records the end time and empties the list, so
 * the next resume begins a new session.
 */
package session

import android.content.Context
import app.payload.EventTracker
import app.payload.Priority
import ir.metrix.internal.MetrixStorage
import ir.metrix.internal.PersistedList
import ir.metrix.internal.ServerConfig
import ir.metrix.internal.TaskRunner
import ir.metrix.internal.utils.common.Clock
import ir.metrix.internal.utils.common.IdGenerator
import ir.metrix.internal.utils.common.Time
import ir.metrix.internal.utils.rx.ValueSubject
import ir.metrix.internal.utils.rx.subscribe
import ir.metrix.messaging.SessionStartEvent
import ir.metrix.messaging.SessionStopEvent
import ir.metrix.session.SessionActivity
import ir.metrix.session.SessionException
import logging.LoggerHolder
import java.util.concurrent.TimeUnit

internal class SessionFlow(
    private val eventCourier: EventTracker,
    val serverConfig: ServerConfig,
    private val appLifecycleListener: AppLifecycleListener,
    val sessionIdProvider: SessionIdProvider,
    val context: Context,
    private val lastSessionHolder: LastSessionHolder,
    metrixStorage: MetrixStorage
) {
    /**
     * Kept in storage, so a session can outlive a process restart until endSession clears it;
     * duration updates and the stop event both act on the last entry.
     */
    val sessionActivities: PersistedList<SessionActivity> =
        metrixStorage.persistedList("user_session_flow", SessionActivity::class.java)
    /**
     * Set to false once the first session starts, so no later session stores a SessionStartEvent.
     */
    private var firstSession: Boolean by metrixStorage.persistedBoolean("is_first_session", true)

    /**
     * Not persisted; carries the active flag from markSessionPaused and markSessionResumed to the
     * two subscriptions set up in init.
     */
    private val sessionActiveSubject: ValueSubject<Boolean> = ValueSubject()

    /**
     * Stamped by every pause or resume mark; endSession copies it as the end time, so a session
     * ends at its last mark and not at the moment the end is detected.
     */
    private var activityPauseTime: Time by metrixStorage
        .persistedObject("activity_pause_time", Time(0, TimeUnit.MILLISECONDS), Time::class.java)

    init {
        // false (paused) schedules the delayed end detector and true (resumed) cancels it; both
        // subscribers need this instance, so they are registered here.
        sessionActiveSubject.filter(BooleanNegator).subscribe(onNext = SessionEndDetectorScheduler(this))
        sessionActiveSubject.filter(BooleanIdentity).subscribe(onNext = SessionEndDetectorCanceler(this))
    }

    fun addActivity(activityName: String) {
        // The start time and the second time are both now, and the accumulated duration starts at
        // zero.
        val activity = SessionActivity(activityName, Clock.now(), Clock.now(), 0L)
        sessionActivities.add(activity)
        LoggerHolder.logger.info(
            "Session",
            "Added a new activity to session",
            "Session" to sessionActivities
        )
    }

    fun resumeActivity(activityName: String) {
        // An empty list means no session is running, either before the first one or after
        // endSession, so this resume starts a session.
        if (sessionActivities.isEmpty()) {
            addActivity(activityName)
            // A pending session id is generated once the first activity is resumed
            if (sessionIdProvider.pendingSessionId) {
                sessionIdProvider.apply {
                    sessionId = IdGenerator.generate(16)
                    // The stored number starts at -1, so the first session gets 0, the next one 1,
                    // and so on.
                    sessionNumber++
                    pendingSessionId = false
                    // Registered listeners are notified on the UI thread; a null listener is
                    // skipped.
                    sessionIdListener?.run {
                        TaskRunner.runOnUi {
                            onSessionIdChanged(sessionId)
                        }
                    }
                    sessionNumberListener?.run {
                        TaskRunner.runOnUi {
                            onSessionNumberChanged(sessionNumber)
                        }
                    }
                }
            }
            if (firstSession) {
                eventCourier.postOffice.storeEvent(
                    event = SessionStartEvent(
                        id = IdGenerator.generate(),
                        sessionId = eventCourier.sessionIdProvider.sessionId,
                        sessionNum = eventCourier.sessionIdProvider.sessionNumber,
                        timestamp = Clock.now(),
                        priority = Priority.IMMEDIATE,
                        extra = eventCourier.networkInfoHelper.networkInfo().connectionType
                    )
                )
            }
            firstSession = false
        } else if (sessionActivities.last().name != activityName) {
            addActivity(activityName)
        } else if (sessionActivities.last().name == activityName) {
            // The same activity resumed again only resets its startTime, so the next pause
            // measures from here while its duration keeps accumulating.
            sessionActivities.last().apply {
                startTime = Clock.now()
            }.also {
                // The entry was changed in place, so the list is saved explicitly to persist the
                // change.
                sessionActivities.save()
            }
        }
    }

    fun updateActivityDuration(activityName: String) {
        sessionActivities.run {
            // Throws rather than updating the wrong entry; the caller's error handler logs it and
            // still marks the session paused.
            if (isEmpty())
                throw SessionException("SessionFlow is empty", "Activity Name" to activityName)
            if (last().name != activityName) {
                throw SessionException(
                    "Wrong value as last seen activity in sessionFlow",
                    "Expected Last Seen Activity" to activityName,
                    "Last Activity In Session" to last().name
                )
            }
            last().apply {
                // Example: an activity started at 10,000 ms and paused at 13,500 ms gains 3,500
                // ms, on top of any duration from earlier resumes.
                duration += Clock.now().minus(startTime).toMillis()
            }
            save()
        }
    }

    /**
     * Ends the session: stores its stop event, keeps the time it ended and clears the flow, so
     * the next resumed activity starts a new session with a new id.
     */
    fun endSession() {
        // With no activities there is no session to end, so no event is stored and the pending
        // flag is left unchanged.
        if (sessionActivities.isEmpty()) return
        // The stop event's duration is the sum over all activities, e.g. 3,500 ms and 2,000 ms
        // give 5,500 ms, and its activity name is the last entry's.
        eventCourier.postOffice.storeEvent(
            SessionStopEvent(
                id = IdGenerator.generate(),
                sessionId = sessionIdProvider.sessionId,
                sessionNum = sessionIdProvider.sessionNumber,
                timestamp = Clock.now(),
                priority = Priority.IMMEDIATE,
                duration = sessionActivities.sumOf { it.duration },
                activityName = sessionActivities.last().name,
                extra = eventCourier.networkInfoHelper.networkInfo().connectionType
            )
        )
        lastSessionHolder.lastSessionEndTime = activityPauseTime
        sessionActivities.clear()
        // Makes the next resume into the now empty list issue a new id and number.
        sessionIdProvider.pendingSessionId = true
    }

    companion object {

        /**
         * Both marks stamp activityPauseTime; they differ only in the value pushed to the subject.
         */
        fun markSessionPaused(sessionFlow: SessionFlow) {
            sessionFlow.activityPauseTime = Clock.now()
            sessionFlow.sessionActiveSubject.setValue(false)
        }

        fun markSessionResumed(sessionFlow: SessionFlow) {
            sessionFlow.activityPauseTime = Clock.now()
            sessionFlow.sessionActiveSubject.setValue(true)
        }
    }
}
