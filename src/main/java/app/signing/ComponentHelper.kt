package app.signing

import android.util.Log
import component.MetrixComponent
import ir.metrix.internal.MetrixException
import ir.metrix.internal.e_2

object ComponentHelper {
    /**
     * Looks up the [MetrixComponent] and logs [warningMessage] as an error when it
     * could not be obtained.
     */
    fun getComponent(warningMessage: String): MetrixComponent? {
        val component =
            e_2.a(MetrixComponent::class.java)
        // No log when the component is null but e_2.d() is true, or when the message is empty.
        // Callers get null either way.
        if (component == null && !e_2.d() && warningMessage.isNotEmpty()) {
            Log.e("Metrix",
                warningMessage,
                MetrixException("Unable to obtain the Metrix component. This probably means Metrix initialization has failed."))
        }
        return component
    }
}
