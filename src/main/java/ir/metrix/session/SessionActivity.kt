package ir.metrix.session

import ir.metrix.internal.utils.common.Time

/**
 * One activity of the session flow; duration is in milliseconds.
 */
class SessionActivity(
    val name: String,
    var startTime: Time,
    val originalStartTime: Time,
    var duration: Long,
)
