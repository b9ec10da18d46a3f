/*
 * Converts through TimeUnit, so toSeconds truncates (1500 ms gives 1), and minus always gives
 * milliseconds.
 */
package ir.metrix.internal.utils.common

import java.util.concurrent.TimeUnit

/**
 * A span of time, or a moment as time since the epoch.
 */
class Time(val value: Long, val unit: TimeUnit) {
    fun toMillis() = unit.toMillis(value)

    fun toSeconds() = unit.toSeconds(value)

    operator fun minus(other: Time) = Time(toMillis() - other.toMillis(), TimeUnit.MILLISECONDS)

    override fun toString() = "${toMillis()} ms"
}
