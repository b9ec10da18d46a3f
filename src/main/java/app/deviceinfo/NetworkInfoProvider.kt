/*
 * Reads the connection from the platform services on every call and keeps nothing between calls,
 * then picks a NetworkInfo by the connection type. Reads that may need a permission the app lacks
 * go through orNull, so they give null instead of throwing.
 */
package app.deviceinfo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import android.telephony.gsm.GsmCellLocation

/**
 * Tells which network the device is on, with the details each kind offers.
 */
class NetworkInfoProvider(private val context: Context) {

    @SuppressLint("MissingPermission")
    fun networkInfo(): NetworkInfo {
        // Without ACCESS_NETWORK_STATE nothing can be read, so the kind is reported as "unknown"
        // rather than "none".
        if (!granted(Manifest.permission.ACCESS_NETWORK_STATE)) return NetworkInfo.OtherNetworkInfo("unknown")
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        @Suppress("DEPRECATION")
        val active = connectivity?.activeNetworkInfo
        @Suppress("DEPRECATION")
        return when {
            // No active network, or one that is not connected, gives "none". A type that is
            // neither wifi nor mobile is named by its lower-cased type name; for example, ETHERNET
            // gives "ethernet".
            active == null || !active.isConnected -> NetworkInfo.OtherNetworkInfo("none")
            active.type == ConnectivityManager.TYPE_WIFI -> NetworkInfo.WifiNetworkInfo(orNull {
                (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.connectionInfo?.bssid
            })
            active.type == ConnectivityManager.TYPE_MOBILE -> cellularInfo()
            else -> NetworkInfo.OtherNetworkInfo(active.typeName.lowercase())
        }
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private fun cellularInfo(): NetworkInfo {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // networkOperator is the MCC followed by the MNC; a missing service gives an empty string,
        // which leaves both codes null.
        val operator = telephony?.networkOperator.orEmpty()
        val networkType = orNull { telephony?.networkType }
        // Only a GSM cell location yields cid and lac; any other kind, or none at all, leaves both
        // null.
        val cell = orNull { telephony?.cellLocation as? GsmCellLocation }
        return NetworkInfo.CellularNetworkInfo(
            networkType = networkType?.toString(),
            networkGeneration = networkType?.let { generation(it) },
            mnc = operator.takeIf { it.length > 3 }?.substring(3),
            mcc = operator.takeIf { it.length >= 3 }?.substring(0, 3),
            gsmCid = cell?.cid,
            gsmLac = cell?.lac
        )
    }

    /**
     * The listed older types give 2G, LTE gives 4G, NR gives 5G and UNKNOWN gives null; every
     * other value, including types not named here, falls to 3G.
     */
    private fun generation(networkType: Int) = when (networkType) {
        TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> "2G"
        TelephonyManager.NETWORK_TYPE_LTE -> "4G"
        TelephonyManager.NETWORK_TYPE_NR -> "5G"
        TelephonyManager.NETWORK_TYPE_UNKNOWN -> null
        else -> "3G"
    }

    private fun granted(permission: String) =
        context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** Reads that need a permission the app may lack give null. */
    private fun <T> orNull(read: () -> T?): T? = try {
        // Only SecurityException is caught; any other exception still reaches the caller.
        read()
    } catch (e: SecurityException) {
        null
    }
}
