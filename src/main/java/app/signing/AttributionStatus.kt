/*
 * Lists the four attribution states, including an UNKNOWN fallback value.
 */
package app.signing

enum class AttributionStatus {
    ATTRIBUTED, NOT_ATTRIBUTED_YET, ATTRIBUTION_NOT_NEEDED, UNKNOWN,
}
