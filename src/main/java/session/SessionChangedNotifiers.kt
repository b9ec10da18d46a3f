/*
 * Function objects that read the provider's current session id or number each time they are
 * invoked and pass it to a listener, so they report the value at call time, not at construction.
 */
package session

import listeners.SessionIdListener
import listeners.SessionNumberListener

/** Hands the current session id to the listener. */
class SessionIdChangedNotifier(
    private val listener: SessionIdListener,
    private val sessionIdProvider: SessionIdProvider,
) : () -> Unit {
    override fun invoke() = listener.onSessionIdChanged(sessionIdProvider.sessionId)
}

/** Hands the current session number to the listener. */
class SessionNumberChangedNotifier(
    private val listener: SessionNumberListener,
    private val sessionIdProvider: SessionIdProvider,
) : () -> Unit {
    override fun invoke() = listener.onSessionNumberChanged(sessionIdProvider.sessionNumber)
}
