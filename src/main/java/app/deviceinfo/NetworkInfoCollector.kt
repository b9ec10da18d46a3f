/*
 * Reads network hardware details of the device through Android system services and network
 * interfaces; here that is the Wi-Fi MAC address, as colon-separated upper-case hex or null.
 */
package app.deviceinfo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import device.HardwareInfo
import utils.StringSanitizer
import java.net.NetworkInterface
import java.util.Collections

/**
 * Responsible for collect network API based information of current Android device.
 */
internal class NetworkInfoCollector(
    val context: Context,
    val deviceInfoHelper: HardwareInfo
) {
    val telephonyManager by lazy {
        context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    }

    private val wifiManager by lazy {
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    }

    /**
     * Returns null without ACCESS_WIFI_STATE, when no address is found, or when any Throwable is
     * thrown during the lookup.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getWifiMacAddress(): String? {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null
        }

        val mac = try {
            // From Android M on, the address comes from the interface named wlan0, matched
            // case-insensitively. Each byte prints as two hex digits plus a colon, so bytes 0x02
            // and 0xAB give 02:AB: and then 02:AB once the trailing colon is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Collections.list(NetworkInterface.getNetworkInterfaces()).find {
                    it.name.equals("wlan0", true)
                }?.hardwareAddress?.joinToString("") { byte -> "%02X:".format(byte) }
                    ?.let {
                        if (it.isEmpty()) {
                            null
                        } else {
                            it
                        }
                    }
                    // Remove the trailing separator
                    ?.dropLast(1)
            } else {
                // Older versions take the address from WifiManager's current connection info,
                // passed through StringSanitizer.
                StringSanitizer.sanitize(wifiManager?.connectionInfo?.macAddress)
            }
        } catch (exception: Throwable) {
            null
        }
        return mac
    }
}
