/*
 * Keeps pending events in memory and mirrors them to a private SharedPreferences file, one entry
 * per event id holding its JSON. Changes flow through pendingChanges: enqueue emits a Stored
 * change, and the subscription made at construction writes or removes the persisted entry.
 * restoreEvents reads that file back after a restart and adds only the events not already pending.
 */
package app.payload

import android.content.Context
import app.limits.EventTypeLimits
import ir.metrix.internal.MetrixMoshi
import ir.metrix.internal.utils.rx.EventRelay
import ir.metrix.internal.utils.rx.subscribe
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The events waiting to be sent. What is stored is persisted until it is sent, so a restart
 * can restore it.
 */
class EventStore(val typeLimits: EventTypeLimits, moshi: MetrixMoshi, context: Context) {
    val eventAdapter = moshi.adapter(Event::class.java)
    val pendingEvents: MutableList<Event> = CopyOnWriteArrayList()
    /**
     * Ids of pending events; restoreEvents uses it to skip events already held.
     */
    val pendingEventIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * How many events of each type have been counted as stored.
     */
    val eventCounts: MutableMap<EventType, Int> = ConcurrentHashMap()
    val droppedEventIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val pendingChanges = EventRelay<StoreChange>()
    private val persisted = context.getSharedPreferences("metrix_events", Context.MODE_PRIVATE)

    init {
        // apply writes asynchronously; a Removed change also drops every pending event with that
        // id.
        pendingChanges.subscribe { change ->
            when (change) {
                is StoreChange.Stored -> persisted.edit()
                    .putString(change.storedEvent.id, eventAdapter.toJson(change.storedEvent)).apply()
                is StoreChange.Removed -> {
                    persisted.edit().remove(change.eventId).apply()
                    pendingEvents.removeAll { it.id == change.eventId }
                }
            }
        }
    }

    fun enqueue(event: Event) = pendingChanges.emit(StoreChange.Stored(event))

    /** Counts a stored event of [type]. */
    fun observeChanges(type: EventType) {
        // A type not yet counted starts at 1; otherwise its count grows by one, so 3 becomes 4.
        eventCounts.merge(type, 1, Int::plus)
    }

    /**
     * Takes back the persisted events that are not pending yet; returns the highest priority
     * among them, or null when there were none.
     */
    fun restoreEvents(): Priority? {
        // Non-string entries and JSON that reads as null are dropped; add returns false for an id
        // already pending, so a second restore adds nothing new.
        val restored = persisted.all.values.mapNotNull { json ->
            (json as? String)?.let { eventAdapter.fromJson(it) }
        }.filter { pendingEventIds.add(it.id) }
        restored.forEach {
            pendingEvents.add(it)
            observeChanges(it.type)
        }
        // The greatest priority by Priority's own ordering, or null when nothing was restored.
        return restored.maxOfOrNull { it.priority }
    }
}

object EventStoreHolder {
    var instance: EventStore? = null
}
