/*
 * Runs when a parcel post fails. It logs the error with the parcel's event count, raises the retry
 * count by one and schedules another send.
 */
package app.payload

import app.parcel.Envelope
import logging.LoggerHolder

class ParcelFailureHandler(private val poster: PostOffice, private val parcel: Envelope) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        with(poster) {
            with(parcel) {
                LoggerHolder.logger.error("Event",
                    "Parcel sending failed, scheduling a retry",
                    e,
                    "Event Count" to events.size,
                    "Cause" to e.localizedMessage)
                // The count is raised before enqueueing, so the new work's backoff delay uses the
                // higher value.
                setRetryCount(parcelPostRetryCount + 1)
                enqueueSendWork()
            }
        }
    }
}
