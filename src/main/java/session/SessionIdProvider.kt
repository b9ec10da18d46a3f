/*
 * Holds the session number, persisted and starting at -1, plus the in-memory session id and
 * pending flag that SessionFlow sets when a session starts or ends.
 */
package session

import ir.metrix.internal.MetrixStorage
import listeners.SessionIdListener
import listeners.SessionNumberListener

class SessionIdProvider(metrixStorage: MetrixStorage) {
    // Keeps track of active session number
    var sessionNumber: Int by metrixStorage.persistedInt("user_session_number", -1)

    /**
     * True before any session (-1) and during the first one (0).
     */
    val isFirstSession: Boolean
        get() = sessionNumber <= 0

    /**
     * Plain field, not persisted: it stays empty until SessionFlow issues an id, and is empty
     * again after a restart.
     */
    var sessionId: String = ""
        internal set

    var pendingSessionId: Boolean = true
        internal set

    var sessionNumberListener: SessionNumberListener? = null

    var sessionIdListener: SessionIdListener? = null
}
