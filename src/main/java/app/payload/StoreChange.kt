/*
 * Changes to the event store; onParcelSent emits Removed for each confirmed event.
 */
package app.payload

sealed class StoreChange {
    class Stored(val storedEvent: Event) : StoreChange()
    class Removed(val eventId: String) : StoreChange()
}
