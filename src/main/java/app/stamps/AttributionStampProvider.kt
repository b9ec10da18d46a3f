package app.stamps

import app.core.MetrixComponent
import ir.metrix.internal.MetrixException
import ir.metrix.internal.e_2

internal object AttributionStampProvider : SingleMapStamp() {

    lateinit var metrix: MetrixComponent

    /**
     * As a SingleMapStamp this runs on every write, so each payload reads the current attribution
     * data.
     */
    override fun collectMap(): Map<String, Any?> {
        // This also sets metrix. Reading that property before collectMap has run throws.
        this.metrix = e_2.a.a(MetrixComponent::class.java)
            ?: throw MetrixException("Error trying to retrieve Metrix instance in stamp data provider")
        val attributionManager = this.metrix.attributionManager()
        val attribution = attributionManager.attributionData
        return mapOf(
            "source" to attribution.d(),
            "campaign" to attribution.c(),
            "adSet" to attribution.b(),
            "ad" to attribution.a(),
            "trackerToken" to attribution.g(),
            "subId" to attribution.e()
        )
    }

    override val type: EventDefinitionType
        get() = EventDefinitionType.ACQUISITION_INFO_STAMP
}
