/*
 * Called as a plain function, it logs at trace level the event's type and the count eventStore
 * holds for that type, which is null if the type was never counted.
 */
package app.payload

import logging.LoggerHolder

/**
 * Runs for an ignored event whose log line was throttled, so it is still traced.
 */
class ThrottledAction(private val event: Event, private val eventStore: EventStore) : () -> Unit {
    override fun invoke() {
        LoggerHolder.logger.trace(
            "EventStore", "Ignoring event, too many of its type are pending",
            "Type" to event.type, "Pending Count" to eventStore.eventCounts[event.type]
        )
    }
}
