/*
 * Makes Time values from the wall clock, and exponential retry delays: with base 5, retries 1, 2
 * and 3 wait 5, 10 and 20 s, and retry 11 onward waits 5120 s.
 */
package ir.metrix.internal.utils.common

import java.util.concurrent.TimeUnit

object Clock {
    fun now() = Time(System.currentTimeMillis(), TimeUnit.MILLISECONDS)

    fun millis(value: Long) = Time(value, TimeUnit.MILLISECONDS)

    /**
     * Exponential back-off: no delay before the first try (retry 0), baseSeconds before the
     * first retry, and twice as long before each later one, doubling at most ten times.
     */
    fun backoffDelay(baseSeconds: Long, retry: Int) =
        Time(if (retry <= 0) 0 else baseSeconds shl (retry - 1).coerceAtMost(10), TimeUnit.SECONDS)
}
