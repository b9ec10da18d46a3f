/*
 * Builds the connection stamp from the network info provider, once per process because it extends
 * LazyMapStamp. Every map starts with connectionType. The concrete NetworkInfo subtype then
 * decides which extra keys are added, and any other subtype adds none.
 */
package app.stamps

import app.core.MetrixComponent
import app.deviceinfo.NetworkInfo
import ir.metrix.internal.MetrixException
import registry.ComponentRegistry

internal object ConnectionStampProvider : LazyMapStamp() {

    lateinit var metrix: MetrixComponent

    override fun collectMap(): Map<String, Any?> {
        this.metrix = ComponentRegistry.get(MetrixComponent::class.java)
            ?: throw MetrixException("Error trying to retrieve Metrix instance in stamp data provider")
        val networkInfo = metrix.networkInfoProvider().networkInfo()
        return mutableMapOf<String, Any?>(
            "connectionType" to networkInfo.connectionType
        ).also { map ->
            when (networkInfo) {
                is NetworkInfo.CellularNetworkInfo -> {
                    // dataAvailability is always true for cellular, so a cellular reading yields
                    // eight keys, while a Wi-Fi reading yields two: connectionType and
                    // wifiRouterBSSId.
                    map["networkType"] = networkInfo.networkType
                    map["dataAvailability"] = true
                    map["networkGeneration"] = networkInfo.networkGeneration
                    map["mnc"] = networkInfo.mnc
                    map["mcc"] = networkInfo.mcc
                    map["gsmCid"] = networkInfo.gsmCid
                    map["gsmLac"] = networkInfo.gsmLac
                }
                is NetworkInfo.WifiNetworkInfo -> {
                    map["wifiRouterBSSId"] = networkInfo.routerBssId
                }
            }
        }
    }

    override val type: EventDefinitionType
        get() = EventDefinitionType.CONNECTION_INFO_STAMP
}
