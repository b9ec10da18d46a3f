package app.signing

import ir.metrix.internal.c_2

class UserIdListenerAction(
    private val listener: UserIdListener?,
) : () -> Unit {
    override fun invoke() {
        ComponentHelper.getComponent("Setting userId listener failed")?.userIdProvider()?.apply {
            this.listener = this@UserIdListenerAction.listener
            // Delivery happens at once only when a non-empty user id is already known.
            if (getUserId().isNotEmpty()) {
                this.listener?.let { c_2.h(UserIdDelivery(it, this)) }
            }
        }
    }
}
