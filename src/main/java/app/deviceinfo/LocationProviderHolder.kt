/*
 * Process-wide slot for a shared LocationProvider; null until assigned.
 */
package app.deviceinfo

internal object LocationProviderHolder {
    var instance: LocationProvider? = null
}
