/*
 * Builds the acquisition stamp from the attribution manager's attribution data. Because it extends
 * SingleMapStamp, it looks up ComponentRegistry and rereads the data on every writeJson, so each
 * payload carries the values current at that moment. A missing registry entry throws out of
 * writeJson.
 */
package app.stamps

import app.core.MetrixComponent
import ir.metrix.internal.MetrixException
import registry.ComponentRegistry

internal object AttributionStampProvider : SingleMapStamp() {

    lateinit var metrix: MetrixComponent

    override fun collectMap(): Map<String, Any?> {
        this.metrix = ComponentRegistry.get(MetrixComponent::class.java)
            ?: throw MetrixException("Error trying to retrieve Metrix instance in stamp data provider")
        val attributionManager = this.metrix.attributionManager()
        val attribution = attributionManager.attributionData
        return mapOf(
            "source" to attribution.source,
            "campaign" to attribution.campaign,
            "adSet" to attribution.adSet,
            "ad" to attribution.ad,
            "trackerToken" to attribution.trackerToken,
            "subId" to attribution.subId
        )
    }

    override val type: EventDefinitionType
        get() = EventDefinitionType.ACQUISITION_INFO_STAMP
}
