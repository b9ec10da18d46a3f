/*
 * The id is read when the delivery runs, not when it is built, so the listener gets the current
 * one.
 */
package app.signing

/** Hands the user id the manager keeps to the listener. */
class UserIdDelivery(private val listener: UserIdListener, private val manager: UserIdManager) : () -> Unit {
    override fun invoke() = listener.onUserIdReceived(manager.userId)
}
