package app.payload

import ir.metrix.network.ResponseModel

/**
 * Success callback for one parcel; forwards its events and the server response.
 */
class ParcelSentHandler(private val poster: PostOffice, private val parcel: ScheduleSendIfEnabledParcel) : (ResponseModel) -> Unit {
    override fun invoke(model: ResponseModel) {
        poster.onParcelSent(parcel.events, model)
    }
}
