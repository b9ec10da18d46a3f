/*
 * Looks up the advertising id through Play services and pairs it with the limit-ad-tracking flag.
 */
package device

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import logging.LoggerHolder

/**
 * Reads the advertising id from Play services; null where the device has none.
 */
class AdvertisingInfoProvider(private val context: Context) {
    /**
     * The lookup blocks and throws when called on the main thread, so callers must be on a worker;
     * any Exception, that one included, is logged at debug level and gives null.
     */
    fun getAdvertisingInfo(): AdvertisingInfo? = try {
        AdvertisingIdClient.getAdvertisingIdInfo(context).let {
            AdvertisingInfo(it.id, it.isLimitAdTrackingEnabled)
        }
    } catch (e: Exception) {
        LoggerHolder.logger.debug("Device", "Advertising id is not available", "Cause" to e.message)
        null
    }
}

class AdvertisingInfo(private val adId: String?, private val limitAdEnabled: Boolean) {
    fun adId() = adId

    fun limitAdEnabled() = limitAdEnabled
}
