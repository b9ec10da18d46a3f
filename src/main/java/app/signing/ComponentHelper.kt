package app.signing

import android.util.Log
import app.core.MetrixComponent
import ir.metrix.internal.MetrixException
import registry.ComponentRegistry

object ComponentHelper {
    /**
     * Looks up the [MetrixComponent] and logs [warningMessage] as an error when it
     * could not be obtained.
     */
    fun getComponent(warningMessage: String): MetrixComponent? {
        val component =
            ComponentRegistry.get(MetrixComponent::class.java)
        // No log when the component is null but ComponentRegistry.initializing is true, or when the message is empty.
        // Callers get null either way.
        if (component == null && !ComponentRegistry.initializing && warningMessage.isNotEmpty()) {
            Log.e("Metrix",
                warningMessage,
                MetrixException("Unable to obtain the Metrix component. This probably means Metrix initialization has failed."))
        }
        return component
    }
}
