/*
 * Wraps an OpenDeviceIdProvider so its identifier state can be read, and keeps one shared client;
 * IdentifierState holds the OAID and its limit flag, both null by default.
 */
package app.deviceinfo

import android.content.Context
import identifier.OpenDeviceIdProvider

internal class OpenDeviceIdentifierClient(
    private val provider: OpenDeviceIdProvider,
    private val context: Context
) {
    fun identifierState() = provider.readState()
}

internal object OpenDeviceIdProviderHolder {
    var instance: OpenDeviceIdentifierClient? = null
}

class IdentifierState(val oaid: String? = null, val limitedOaid: Boolean? = null)
