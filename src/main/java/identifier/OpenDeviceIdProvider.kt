/*
 * Reads two global settings into an IdentifierState and turns any exception into an empty state;
 * the holder keeps one shared provider and starts as null.
 */
package identifier

import android.content.Context
import android.provider.Settings
import app.deviceinfo.IdentifierState

/**
 * Reads the open anonymous device id (OAID) where the system keeps it in its global settings.
 * Devices without it give an empty state.
 */
class OpenDeviceIdProvider(private val context: Context) {
    fun readState() = try {
        // The limit setting gives null when it is absent, and true only for "true" in any letter
        // case.
        IdentifierState(
            oaid = Settings.Global.getString(context.contentResolver, "pps_oaid"),
            limitedOaid = Settings.Global.getString(context.contentResolver, "pps_track_limit")?.toBoolean()
        )
    } catch (e: Exception) {
        IdentifierState()
    }
}

object OpenDeviceIdProviderInstanceHolder {
    var instance: OpenDeviceIdProvider? = null
}
