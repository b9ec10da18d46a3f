/*
 * Process-wide slot for a shared NetworkInfoCollector; null until assigned.
 */
package app.deviceinfo

internal object NetworkInfoCollectorHolder {
    var instance: NetworkInfoCollector? = null
}
