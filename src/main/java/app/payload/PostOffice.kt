/*
 * Collects analytics events, batches the pending ones into an Envelope parcel and posts it to the
 * server. storeEvent records an event and emits a SendRequest into a relay. Immediate requests go
 * straight to triggerSend, while whenever requests pass through a throttle and a buffer.
 * triggerSend refreshes the server config and then goes through ResumeSendAction and
 * ScheduleSendIfEnabled, which enqueue a unique WorkManager task. sendPendingEvents posts the
 * parcel; on success onParcelSent clears the sent events and resets the retry count, and on
 * failure ParcelFailureHandler raises the count and re-enqueues the work.
 */
package app.payload

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.parcel.Envelope
import app.payload.EventType.CUSTOM
import app.payload.EventType.REVENUE
import app.payload.EventType.SESSION_START
import app.payload.EventType.SESSION_STOP
import app.payload.EventType.SYSTEM
import app.payload.Priority.IMMEDIATE
import app.payload.Priority.WHENEVER
import app.signing.UserIdManager
import app.signing.UserInfoHolder
import core.SdkConfig
import ir.metrix.internal.MetrixMoshi
import ir.metrix.internal.ServerConfig
import ir.metrix.internal.GlobalLifecycle
import ir.metrix.internal.MetrixStorage
import ir.metrix.internal.PersistedValue
import ir.metrix.internal.utils.common.Clock
import ir.metrix.internal.utils.rx.EventRelay
import ir.metrix.internal.utils.rx.subscribe
import ir.metrix.messaging.CustomEvent
import ir.metrix.messaging.CustomParcelEvent
import ir.metrix.messaging.EventsPosterTask
import ir.metrix.messaging.ParcelRevenue
import ir.metrix.messaging.Revenue
import ir.metrix.messaging.SessionStartEvent
import ir.metrix.messaging.SessionStartParcelEvent
import ir.metrix.messaging.SessionStopEvent
import ir.metrix.messaging.SessionStopParcelEvent
import ir.metrix.messaging.SystemEvent
import ir.metrix.messaging.SystemParcelEvent
import ir.metrix.network.ResponseModel
import lifecycle.ReferrerLifecycle
import logging.LoggerHolder
import network.ReferrerNetworkCourier
import network.executeCall
import java.util.concurrent.TimeUnit

class PostOffice(private val eventStore: EventStore,
                 private val parcelStamper: EventTypeMapper,
                 val serverConfig: ServerConfig,
                 private val networkCourier: ReferrerNetworkCourier,
                 private val userIdManager: UserIdManager,
                 private val context: Context,
                 val globalLifecycle: GlobalLifecycle,
                 private val referrerLifecycle: ReferrerLifecycle,
                 metrixStorage: MetrixStorage,
                 moshi: MetrixMoshi) {
    private val parcelAdapter by lazy {
        moshi.adapter(Envelope::class.java)
    }
    /**
     * This relay has three consumers, which subscribeSendTriggers attaches during init.
     */
    private val sendRequests = EventRelay<SendRequest>()
    /**
     * The retry count is stored through MetrixStorage under this key with a default of 0, and
     * parcelPostRetryCount delegates its reads and writes to it.
     */
    private val retryCountStorage: PersistedValue<Int> = metrixStorage.persistedInt("parcel-post-retry-count", 0)
    var parcelPostRetryCount by retryCountStorage

    init {
        // The subscriptions are attached first because the onActive callback below emits into the
        // same relay.
        subscribeSendTriggers()
        globalLifecycle.onActive {
            // When restoreEvents returns null nothing is emitted; otherwise the returned priority
            // becomes a new send request.
            eventStore.restoreEvents()?.let { sendRequests.emit(SendRequest(it)) }
        }
    }

    private fun triggerSend() {
        // Refreshes the config, then defers scheduling until the referrer is ready, through
        // ResumeSendAction.
        serverConfig.refresh()
        referrerLifecycle.whenReferrerReady(onReady = ResumeSendAction(this))
    }

    /**
     * Prepares an event for the API and retains it for the next send request
     */
    fun storeEvent(event: Event, notify: Boolean = true) {
        // An id already in pendingEventIds is rejected with a warning, so the same id is not added
        // to the pending list twice.
        if (eventStore.pendingEventIds.contains(event.id)) {
            LoggerHolder.logger.warn("EventStore",
                "Attempted to store event with duplicate id",
                "Event" to eventStore.eventAdapter.toJson(event))
            return
        }

        // Each type is capped by its own config value, and the count is looked up by the event's
        // type key, with a missing count read as 0. CUSTOM and REVENUE share one cap but keep
        // separate counts. Example: with maxPendingSessionStart 3 and a SESSION_START count of 3,
        // the new session start is dropped.
        if ((eventStore.eventCounts[event.type] ?: 0) >= when (event.type) {
                    SESSION_START -> eventStore.typeLimits.serverConfig.config.maxPendingSessionStart
                    SESSION_STOP -> eventStore.typeLimits.serverConfig.config.maxPendingSessionStop
                    CUSTOM, REVENUE -> eventStore.typeLimits.serverConfig.config.maxPendingCustomEvents
                    SYSTEM -> eventStore.typeLimits.serverConfig.config.maxPendingSystem
                }) {
            LoggerHolder.logger
                .newEntry()
                .message("Ignoring event with type ${event.type}, too many events of this type are already pending")
                .withTag("EventStore")
                .withData("Pending Count", eventStore.eventCounts[event.type])
                .throttle("event_type_limit", Clock
                    .millis(500), ThrottledAction(event, eventStore))
                .log()
            return
        }
        // The id set is what the duplicate check above reads, and onParcelSent removes ids from it
        // once they are sent.
        eventStore.pendingEvents.add(event)
        eventStore.pendingEventIds.add(event.id)
        // With notify false the event stays pending but is not passed to eventStore.enqueue;
        // observeChanges and the send request still run.
        if (notify) {
            eventStore.enqueue(event)
        }
        eventStore.observeChanges(event.type)
        // The event's priority decides which subscription in subscribeSendTriggers handles this
        // request.
        sendRequests.emit(SendRequest(event.priority))
    }

    /**
     * Converts stored events into the parcel events sent to the server
     */
    fun toParcelEvents(events: List<Event>): List<EventEnvelope> = events.map { event ->
        when (event.type) {
            // Each cast relies on the type tag matching the event's concrete class, and a mismatch
            // throws ClassCastException.
            SESSION_START -> with(event as SessionStartEvent) {
                SessionStartParcelEvent(type, id, sessionId, sessionNum,
                        timestamp, extra)
            }
            SESSION_STOP -> with(event as SessionStopEvent) {
                SessionStopParcelEvent(type, id, sessionId, sessionNum,
                        timestamp, duration, activityName, extra)
            }
            CUSTOM -> with(event as CustomEvent) {
                CustomParcelEvent(type, id, sessionId, sessionNum, timestamp,
                        definitionId, attributes, eventTags, extra)
            }
            REVENUE -> with(event as Revenue) {
                ParcelRevenue(type, id, sessionId, sessionNum, timestamp,
                        currencyCode, revenue, definitionId, productId, extra)
            }
            // System events carry no session id or session number.
            SYSTEM -> with(event as SystemEvent) {
                SystemParcelEvent(type, id, timestamp, name, attributes, extra)
            }
        }
    }

    /**
     * Posts the pending events not yet sent as one parcel, stamped by the parcelStamper.
     */
    fun sendPendingEvents() {
        // onParcelSent adds sent ids to droppedEventIds but does not itself remove the events from
        // pendingEvents, so they are filtered out here.
        val events = eventStore.pendingEvents.filter { it.id !in eventStore.droppedEventIds }
        // With nothing left to post, no call is made and neither handler runs.
        if (events.isEmpty()) return
        val userData = UserInfoHolder.userInfo
        // User info may be null, which leaves storeName and trackerToken null in the header map.
        val parcel = Envelope(
            mapOf(
                "appId" to SdkConfig.appId,
                "userId" to userIdManager.userId,
                "storeName" to userData?.storeName,
                "trackerToken" to userData?.trackerToken
            ),
            toParcelEvents(events)
        )
        // The stamped result is what is sent, while both handlers keep the parcel as it was built
        // here.
        executeCall(networkCourier.api.sendParcel(parcelStamper.stamp(parcel)),
            ParcelSentHandler(this, parcel), ParcelFailureHandler(this, parcel))
    }

    /**
     * Subscribes to parcel POST trigger events. Immediate requests trigger a send
     * right away, whenever requests are throttled and buffered according to the
     * server config.
     */
    private fun subscribeSendTriggers() {
        sendRequests.filter(ImmediateFilter)
                .subscribe { triggerSend() }

        // The throttle time and trigger count are read once, when the subscriptions are made, so a
        // later serverConfig.refresh does not change them.
        sendRequests.filter(WheneverFilter).throttle(serverConfig.config.eventsPostThrottleTime)
                .subscribe { triggerSend() }
        // WheneverFilterAlt matches the same WHENEVER requests as WheneverFilter, so each whenever
        // request feeds both the throttle above and this buffer, which groups requests by
        // eventsPostTriggerCount.
        sendRequests.filter(WheneverFilterAlt).buffer(serverConfig.config.eventsPostTriggerCount)
                .subscribe { triggerSend() }
    }

    /**
     * Saves the retry count to persistence
     */
    fun setRetryCount(count: Int) {
        parcelPostRetryCount = count
    }

    /**
     * Saves the user id returned by the server. It then marks each sent event as dropped, removes
     * it from pendingEventIds, emits a Removed change and lowers the count for its type, and
     * finally resets retries to 0.
     */
    fun onParcelSent(list: List<EventEnvelope>, model: ResponseModel) {
        val message = "Parcel successfully sent with ${list.size} events. " +
                "Types: ${list.groupBy { it.type }.map { it.key to it.value.size }.toMap()}"
        LoggerHolder.logger.info("Event", message)
        // Store the user id returned by the server
        userIdManager.updateUserId(model.userId)
        // Pair each sent event id with its type
        val sentEventIds = list.map { it.id to it.type }

        // A missing count is read as 1 so that it ends at 0; for example, a count of 4 becomes 3.
        sentEventIds.forEach { (eventId, eventType) ->
            // Keep track of successfully posted events
            eventStore.droppedEventIds.add(eventId)
            // No longer pending
            eventStore.pendingEventIds.remove(eventId)
            eventStore.pendingChanges.emit(StoreChange.Removed(eventId))
            // Decrement count of pending events
            eventStore.eventCounts[eventType] = (eventStore.eventCounts[eventType] ?: 1) - 1
        }
        // Reset retries counter
        setRetryCount(0)
    }

    /**
     * The delay is Clock.backoffDelay(10, parcelPostRetryCount) in seconds, so it grows with the
     * current retry count, and the work also waits for a connected network.
     */
    fun enqueueSendWork() {
        val workRequest = OneTimeWorkRequest.Builder(EventsPosterTask::class.java)
                .setInitialDelay(Clock.backoffDelay(10, parcelPostRetryCount)
                        .toSeconds(),
                        TimeUnit.SECONDS)
                .setConstraints(
                        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                                .build())
                .addTag("metrix_events_sender_task")
                .addTag("metrix")
        // REPLACE under a single unique name means repeated triggers leave only one queued poster
        // task.
        WorkManager.getInstance(context).beginUniqueWork(
                "metrix_events_sender_task", ExistingWorkPolicy.REPLACE, workRequest.build()).enqueue()
    }

    /**
     * Carries only the priority that the relay filters route on.
     */
    class SendRequest(val sendPriority: Priority)

    object ImmediateFilter : (SendRequest) -> Boolean {
        override fun invoke(it: SendRequest): Boolean {
            return it.sendPriority == IMMEDIATE
        }
    }

    object WheneverFilter : (SendRequest) -> Boolean {
        override fun invoke(it: SendRequest): Boolean {
            return it.sendPriority == WHENEVER
        }
    }

    /**
     * Uses the same test as WheneverFilter and serves the buffered subscription.
     */
    object WheneverFilterAlt : (SendRequest) -> Boolean {
        override fun invoke(it: SendRequest): Boolean {
            return it.sendPriority == WHENEVER
        }
    }
}
