/*
 * Builds the location stamp once, on the first write, from the location info provider. If
 * getLocationInfo returns null, lat, lon and address are still emitted, each as null, and address
 * is nested as its own map when present.
 */
package app.stamps

import app.core.MetrixComponent
import ir.metrix.internal.MetrixException
import registry.ComponentRegistry

internal object LocationStampProvider : LazyMapStamp() {

    lateinit var metrix: MetrixComponent

    override fun collectMap(): Map<String, Any?> {
        this.metrix = ComponentRegistry.get(MetrixComponent::class.java)
            ?: throw MetrixException("Error trying to retrieve Metrix instance in stamp data provider")
        val locationInfoProvider = metrix.locationInfoProvider()
        val locationInfo = locationInfoProvider.getLocationInfo()
        return mapOf(
            "lat" to locationInfo?.lat,
            "lon" to locationInfo?.lon,
            "address" to locationInfo?.address?.toMap()
        )
    }

    override val type: EventDefinitionType
        get() = EventDefinitionType.LOCATION_INFO_STAMP
}
