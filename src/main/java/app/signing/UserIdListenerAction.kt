/*
 * Installs a user ID listener and, if an ID is already known, delivers it on the UI thread.
 */
package app.signing

import ir.metrix.internal.TaskRunner

class UserIdListenerAction(
    private val listener: UserIdListener?,
) : () -> Unit {
    override fun invoke() {
        ComponentHelper.getComponent("Setting userId listener failed")?.userIdProvider()?.apply {
            this.listener = this@UserIdListenerAction.listener
            // An empty userId posts nothing.
            if (userId.isNotEmpty()) {
                this.listener?.let { TaskRunner.runOnUi(UserIdDelivery(it, this)) }
            }
        }
    }
}
