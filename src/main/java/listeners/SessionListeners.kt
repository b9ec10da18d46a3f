/*
 * Callback interfaces that SessionChangedNotifiers call with the current session id and number.
 */
package listeners

/** Gets the id of each new session. */
interface SessionIdListener {
    fun onSessionIdChanged(sessionId: String)
}

/** Gets the number of each new session, counted from 0. */
interface SessionNumberListener {
    fun onSessionNumberChanged(sessionNumber: Int)
}
