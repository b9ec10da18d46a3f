// Stand-in for Play services' advertising id, a device service. It answers only with what the
// example's or a test's own call set through setDeviceInfo; otherwise it fails as a device
// without Play services does.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.io.IOException

object AdvertisingIdClient {
    @Volatile
    private var deviceInfo: Info? = null

    /**
     * Unlike Play services, this stub accepts calls made on the main thread.
     */
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info =
        deviceInfo ?: throw IOException("Google Play services is not available on this device")

    /** Sets what this device's Play services answer; null makes it a device without them. */
    @JvmStatic
    fun setDeviceInfo(info: Info?) {
        deviceInfo = info
    }

    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)
}
