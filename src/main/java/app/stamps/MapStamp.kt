/*
 * Adds the collectMap hook that map-based stamps fill in, and subclasses decide when it runs.
 */
package app.stamps

internal abstract class MapStamp : Stamp() {
    abstract fun collectMap(): Map<String, Any?>
}
