/*
 * Queues tasks in a ReadyGate until setReady opens it; the gate keeps its list under a lock and
 * always runs tasks outside that lock.
 */
package ir.metrix.internal

import ir.metrix.internal.utils.rx.Signal

/**
 * The SDK's own life: tasks wait until the start has set everything going.
 */
class GlobalLifecycle {
    val userIdUpdated = Signal()
    private val ready = ReadyGate()

    /**
     * onActive and runWhenReady share one gate, so both wait for setReady.
     */
    fun onActive(task: () -> Unit) = ready.runWhenOpen(task)

    fun runWhenReady(task: () -> Unit) = ready.runWhenOpen(task)

    fun setReady() = ready.open()
}

/**
 * Keeps tasks until it is opened, then runs them; once open, runs each task at once.
 */
class ReadyGate {
    private val waiting = mutableListOf<() -> Unit>()
    private var isOpen = false

    fun runWhenOpen(task: () -> Unit) {
        synchronized(waiting) {
            if (!isOpen) {
                waiting.add(task)
                return
            }
        }
        task()
    }

    fun open() {
        val tasks = synchronized(waiting) {
            isOpen = true
            waiting.toList().also { waiting.clear() }
        }
        // A task given while this loop runs executes at once on its caller's thread and may finish
        // before the queued tasks do.
        tasks.forEach { it() }
    }
}
