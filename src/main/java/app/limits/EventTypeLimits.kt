/*
 * Keeps one shared EventTypeLimits, built around the ServerConfig, in a settable holder.
 */
package app.limits

import ir.metrix.internal.ServerConfig

/** How many events of each type may wait; the numbers come from the server config. */
class EventTypeLimits(val serverConfig: ServerConfig)

object EventTypeLimitsHolder {
    var instance: EventTypeLimits? = null
}
