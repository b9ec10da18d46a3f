/*
 * Defines the event payloads in two families. The Event subclasses carry a priority and override
 * timestamp. The parcel classes extend EventEnvelope, drop the priority and keep timestamp as
 * their own field. Session, custom and revenue events carry a session id and number, and custom
 * and revenue events add a definition id. System events carry only a name and attributes. Moshi
 * writes each Time as milliseconds through MetrixMoshi's adapter.
 */
package ir.metrix.messaging

import app.payload.Event
import app.payload.EventEnvelope
import app.payload.EventType
import app.payload.Priority
import com.squareup.moshi.Json
import currency.Currency
import ir.metrix.internal.utils.common.Time

// Each class's type is fixed; the JSON carries it once, as the label the polymorphic adapters
// write. extra is the connection type.

class SessionStartEvent(
    @Json(ignore = true) override val type: EventType = EventType.SESSION_START,
    override val id: String,
    val sessionId: String,
    val sessionNum: Int,
    override val timestamp: Time,
    override val priority: Priority,
    val extra: String?,
) : Event()

/**
 * Has the start event's session fields plus a duration and an activity name, which may be null.
 */
class SessionStopEvent(
    @Json(ignore = true) override val type: EventType = EventType.SESSION_STOP,
    override val id: String,
    val sessionId: String,
    val sessionNum: Int,
    override val timestamp: Time,
    override val priority: Priority,
    val duration: Long,
    val activityName: String?,
    val extra: String?,
) : Event()

/**
 * attributes and eventTags are separate string maps, and each is sent as its own JSON object.
 */
class CustomEvent(
    @Json(ignore = true) override val type: EventType = EventType.CUSTOM,
    override val id: String,
    val sessionId: String,
    val sessionNum: Int,
    override val timestamp: Time,
    override val priority: Priority,
    val definitionId: String,
    val attributes: Map<String, String>,
    val eventTags: Map<String, String>,
    val extra: String?,
) : Event()

/**
 * revenue is a Double amount given together with its currencyCode.
 */
class Revenue(
    @Json(ignore = true) override val type: EventType = EventType.REVENUE,
    override val id: String,
    val sessionId: String,
    val sessionNum: Int,
    override val timestamp: Time,
    override val priority: Priority,
    val definitionId: String,
    val revenue: Double,
    /** The order id, which prevents duplicate revenue. */
    val productId: String?,
    val currencyCode: Currency,
    val extra: String?,
) : Event()

/**
 * Has no session id or number, so a system event is not tied to a session.
 */
class SystemEvent(
    @Json(ignore = true) override val type: EventType = EventType.SYSTEM,
    override val id: String,
    override val timestamp: Time,
    override val priority: Priority,
    val name: String,
    val attributes: Map<String, String>,
    val extra: String?,
) : Event()

/**
 * Mirrors SessionStartEvent without priority; because Moshi ignores type, reading JSON always
 * leaves the default type.
 */
class SessionStartParcelEvent(
    @Json(ignore = true) override val type: EventType = EventType.SESSION_START,
    override val id: String,
    val sessionId: String,
    val sessionNum: Int,
    val timestamp: Time,
    val extra: String?,
) : EventEnvelope()

/**
 * Mirrors SessionStopEvent without priority.
 */
class SessionStopParcelEvent(
    @Json(ignore = true) override val type: EventType = EventType.SESSION_STOP,
    override val id: String,
    val sessionId: String,
    val sessionNum: Int,
    val timestamp: Time,
    val duration: Long,
    val activityName: String?,
    val extra: String?,
) : EventEnvelope()

/**
 * Mirrors CustomEvent without priority.
 */
class CustomParcelEvent(
    @Json(ignore = true) override val type: EventType = EventType.CUSTOM,
    override val id: String,
    val sessionId: String,
    val sessionNum: Int,
    val timestamp: Time,
    val definitionId: String,
    val attributes: Map<String, String>,
    val eventTags: Map<String, String>,
    val extra: String?,
) : EventEnvelope()

/**
 * Mirrors Revenue without priority; only the order of its fields differs, not their names.
 */
class ParcelRevenue(
    @Json(ignore = true) override val type: EventType = EventType.REVENUE,
    override val id: String,
    val sessionId: String,
    val sessionNum: Int,
    val timestamp: Time,
    val currencyCode: Currency,
    val revenue: Double,
    val definitionId: String,
    val productId: String?,
    val extra: String?,
) : EventEnvelope()

/**
 * Mirrors SystemEvent without priority and likewise has no session fields.
 */
class SystemParcelEvent(
    @Json(ignore = true) override val type: EventType = EventType.SYSTEM,
    override val id: String,
    val timestamp: Time,
    val name: String,
    val attributes: Map<String, String>,
    val extra: String?,
) : EventEnvelope()
