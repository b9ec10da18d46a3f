/*
 * Persists the time the previous session ended under a fixed storage key; the value is zero
 * milliseconds until something is stored.
 */
package session

import ir.metrix.internal.MetrixStorage
import ir.metrix.internal.utils.common.Time
import java.util.concurrent.TimeUnit

internal class LastSessionHolder(metrixStorage: MetrixStorage) {
    // Last session's ending time
    var lastSessionEndTime: Time by metrixStorage
        .persistedObject("last_session_end_time", Time(0, TimeUnit.MILLISECONDS), Time::class.java)
}
