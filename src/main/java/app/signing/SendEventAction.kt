/*
 * Forwards a custom event and its optional attributes to the event tracker; does nothing when the
 * component is unavailable.
 */
package app.signing

class SendEventAction(
    private val eventName: String,
    private val eventAttributes: Map<String, String>?,
) : () -> Unit {
    override fun invoke() {
        ComponentHelper.getComponent("Unable to send new event")?.eventCourier()
            ?.trackCustomEvent(eventName, eventAttributes)
    }
}
