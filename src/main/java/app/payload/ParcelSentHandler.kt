/*
 * Forwards a successful parcel response, together with the parcel's events, to
 * PostOffice.onParcelSent.
 */
package app.payload

import app.parcel.Envelope
import ir.metrix.network.ResponseModel

class ParcelSentHandler(private val poster: PostOffice, private val parcel: Envelope) : (ResponseModel) -> Unit {
    override fun invoke(model: ResponseModel) {
        poster.onParcelSent(parcel.events, model)
    }
}
