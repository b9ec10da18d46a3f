/*
 * Wraps a ReadyGate: callbacks given before setReferrerReady wait, and later ones run at once on
 * the caller's thread.
 */
package lifecycle

import android.content.Context
import ir.metrix.internal.ReadyGate

/**
 * Becomes ready once the install referrer is known, or known to be unavailable.
 */
class ReferrerLifecycle(context: Context) {
    private val ready = ReadyGate()

    fun whenReferrerReady(onReady: () -> Unit) = ready.runWhenOpen(onReady)

    fun setReferrerReady() = ready.open()
}
