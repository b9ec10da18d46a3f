/*
 * Wraps a parcel in a StampedPayload together with the six stamp providers in a fixed order; a
 * holder keeps one shared mapper.
 */
package app.payload

import app.parcel.Envelope
import app.stamps.AppInfoStampProvider
import app.stamps.AttributionStampProvider
import app.stamps.ConfigStampProvider
import app.stamps.ConnectionStampProvider
import app.stamps.DeviceStampProvider
import app.stamps.LocationStampProvider

/**
 * Stamps a parcel with the app, attribution, config, connection, device and location details.
 */
class EventTypeMapper {
    /**
     * Each call returns a new wrapper around the given parcel.
     */
    fun stamp(parcel: Envelope): Envelope = StampedPayload(
        parcel,
        listOf(
            AppInfoStampProvider,
            AttributionStampProvider,
            ConfigStampProvider,
            ConnectionStampProvider,
            DeviceStampProvider,
            LocationStampProvider
        )
    )
}

object EventTypeMapperHolder {
    var instance: EventTypeMapper? = null
}
