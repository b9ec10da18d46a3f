/*
 * Event kinds and two abstract shapes of an event: Event, stored with its time and priority until
 * it is sent, and EventEnvelope, which a parcel carries with only type and id.
 */
package app.payload

import ir.metrix.internal.utils.common.Time

enum class EventType {
    SESSION_START, SESSION_STOP, CUSTOM, REVENUE, SYSTEM
}

/**
 * An event as the SDK stores it until it is sent.
 */
abstract class Event {
    abstract val type: EventType
    abstract val id: String
    abstract val timestamp: Time
    abstract val priority: Priority
}

/**
 * An event as a parcel carries it to the server.
 */
abstract class EventEnvelope {
    abstract val type: EventType
    abstract val id: String
}
