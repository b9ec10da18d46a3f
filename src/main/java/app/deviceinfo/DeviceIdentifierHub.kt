/*
 * Holds identifier state, read once from the open device identifier client at construction, and
 * advertising info, fetched lazily from its provider on first access.
 */
package app.deviceinfo

import android.content.Context
import device.AdvertisingInfoProvider

internal class DeviceIdentifierHub(
    val context: Context,
    private val openDeviceIdentifierClient: OpenDeviceIdentifierClient,
    advertisingInfoProvider: AdvertisingInfoProvider
) {
    var state: IdentifierState = IdentifierState()

    init {
        state = openDeviceIdentifierClient.identifierState()
    }

    val advertisingInfo by lazy { advertisingInfoProvider.getAdvertisingInfo() }
}
