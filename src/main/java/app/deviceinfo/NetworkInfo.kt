/*
 * Describes the current connection as one of three kinds, each with only the details that kind
 * offers.
 */
package app.deviceinfo

/**
 * The connection the device is on; connectionType names it.
 */
abstract class NetworkInfo(val connectionType: String) {
    class CellularNetworkInfo(
        val networkType: String?,
        val networkGeneration: String?,
        val mnc: String?,
        val mcc: String?,
        val gsmCid: Int?,
        val gsmLac: Int?,
    ) : NetworkInfo("cellular")

    class WifiNetworkInfo(val routerBssId: String?) : NetworkInfo("wifi")

    /**
     * Any other connection, named by the caller; for example, "none" or "unknown".
     */
    class OtherNetworkInfo(connectionType: String) : NetworkInfo(connectionType)
}
