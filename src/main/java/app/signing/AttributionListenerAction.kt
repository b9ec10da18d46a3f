/*
 * Installs a listener on the attribution manager and, if attribution was already retrieved,
 * immediately hands it the stored data on the UI thread.
 */
package app.signing

import ir.metrix.internal.TaskRunner

class AttributionListenerAction(
    private val listener: AttributionListener?,
) : () -> Unit {
    override fun invoke() {
        ComponentHelper.getComponent(
                "Setting attribution change listener failed")?.attributionManager()?.apply {
            attributionListener = listener
            // Without this step, a listener set after retrieval would never receive the result.
            if (attributionRetrieved) {
                attributionListener?.let { currentListener ->
                    TaskRunner.runOnUi {
                        currentListener.onAttributionChanged(attributionData)
                    }
                }
            }
        }
    }
}
