/*
 * Process-wide slot for a shared HardwareInfo; null until some caller assigns one.
 */
package app.deviceinfo

import device.HardwareInfo

internal object DeviceInfoProviderHolder {
    var instance: HardwareInfo? = null
}
