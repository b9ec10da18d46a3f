/*
 * Installs a session number listener on the session ID provider. Unless a session ID is still
 * pending, it then notifies the listener on the UI thread with the provider's current state.
 */
package app.signing

import ir.metrix.internal.TaskRunner
import listeners.SessionNumberListener
import session.SessionNumberChangedNotifier

class SessionNumberListenerAction(
    private val listener: SessionNumberListener?,
) : () -> Unit {
    override fun invoke() {
        ComponentHelper.getComponent("Unable to set session number listener")?.sessionIdProvider()
            ?.apply {
                sessionNumberListener = listener
                // A null listener only clears the field; no notification is posted.
                if (!pendingSessionId && listener != null) {
                    TaskRunner.runOnUi(
                        SessionNumberChangedNotifier(
                            listener,
                            this
                        ))
                }
            }
    }
}
