/*
 * Keeps observers in a copy-on-write list and calls each one synchronously on the emitting thread.
 * filter, throttle and buffer each subscribe a new EventRelay to the source for good. EventRelay,
 * ValueSubject and Signal only expose publish, and none keeps a last value for observers that come
 * later.
 */
package ir.metrix.internal.utils.rx

import ir.metrix.internal.TaskRunner
import ir.metrix.internal.utils.common.Time
import logging.LoggerHolder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A stream of values handed to its observers on the thread that emits them.
 */
open class Observable<T> {
    private val observers = CopyOnWriteArrayList<(T) -> Unit>()

    /**
     * An observer added while publish is running misses that value, because the iteration uses a
     * snapshot.
     */
    fun observe(observer: (T) -> Unit) {
        observers.add(observer)
    }

    protected fun publish(value: T) = observers.forEach { it(value) }

    fun filter(predicate: (T) -> Boolean): Observable<T> =
        EventRelay<T>().also { out -> observe { if (predicate(it)) out.emit(it) } }

    /**
     * Holds the first value and emits the latest one once [time] has passed since it.
     */
    fun throttle(time: Time): Observable<T> {
        val out = EventRelay<T>()
        var holding = false
        var latest: T? = null
        observe { value ->
            val schedule = synchronized(out) {
                latest = value
                // Only the value that opens a window schedules an emit; later values just replace
                // latest.
                !holding.also { holding = true }
            }
            if (schedule) {
                // With 30 s, values at 0, 10 and 20 s give one emit near 30 s, carrying the 20 s
                // value, on the worker; a value at 35 s opens a new window.
                TaskRunner.runOnWorker(time) {
                    @Suppress("UNCHECKED_CAST")
                    out.emit(synchronized(out) { holding = false; latest as T })
                }
            }
        }
        return out
    }

    /**
     * Emits the values gathered each time [count] of them have come.
     */
    fun buffer(count: Int): Observable<List<T>> {
        val out = EventRelay<List<T>>()
        val held = mutableListOf<T>()
        observe { value ->
            val full = synchronized(held) {
                held.add(value)
                // With count 3, the third value emits all three as one list on that value's
                // thread; a count of 0 or less emits each value alone.
                if (held.size >= count) held.toList().also { held.clear() } else null
            }
            full?.let { out.emit(it) }
        }
        return out
    }
}

/**
 * Hands each value to [onNext]; an exception it throws goes to [onError], or to the log.
 */
fun <T> Observable<T>.subscribe(onError: ((Throwable) -> Unit)? = null, onNext: (T) -> Unit) {
    observe {
        try {
            onNext(it)
        } catch (e: Exception) {
            // Catching here stops one failing subscriber from halting delivery to the observers
            // after it.
            onError?.invoke(e) ?: LoggerHolder.logger.error("Rx", "Unhandled error in a subscriber", e)
        }
    }
}

open class EventRelay<T> : Observable<T>() {
    fun emit(value: T) = publish(value)
}

class ValueSubject<T> : Observable<T>() {
    fun setValue(value: T) = publish(value)
}

/**
 * A relay that carries no value, only the news that something happened.
 */
class Signal : EventRelay<Unit>() {
    fun post() = emit(Unit)
}
