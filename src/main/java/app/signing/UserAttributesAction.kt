/*
 * Passes the attributes map to the event tracker when the component can be obtained.
 */
package app.signing

class UserAttributesAction(
    private val attributes: Map<String, String>,
) : () -> Unit {
    override fun invoke() {
        ComponentHelper.getComponent("Unable to add user attributes")?.eventCourier()
            ?.setUserAttributes(attributes)
    }
}
