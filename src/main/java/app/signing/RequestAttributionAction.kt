/*
 * Wraps AttributionManager.requestAttribution as a no-argument function to run later.
 */
package app.signing

class RequestAttributionAction(private val manager: AttributionManager) : () -> Unit {
    override fun invoke() {
        manager.requestAttribution()
    }
}
