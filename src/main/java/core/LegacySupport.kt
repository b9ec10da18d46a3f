/*
 * get builds a new LegacySupport on every call; no instance is shared.
 */
package core

/**
 * Handed to the UserIdManager; it carries nothing of its own.
 */
class LegacySupport

object LegacySupportProvider {
    fun get() = LegacySupport()
}
