package ir.metrix

import app.signing.AttributionStatus

/**
 * The attribution the server gave the current user.
 */
data class AttributionData(
    val status: AttributionStatus? = null,
    val ad: String? = null,
    val adSet: String? = null,
    val campaign: String? = null,
    val source: String? = null,
    val trackerToken: String? = null,
    val subId: String? = null,
)
