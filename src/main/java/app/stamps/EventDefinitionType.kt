/*
 * Each constant pairs a stamp with its key; for example, DEVICE_INFO_STAMP is written under
 * "deviceInfo".
 */
package app.stamps

/** The stamps a parcel carries, with the names they are written under. */
internal enum class EventDefinitionType(val stampName: String) {
    APP_INFO_STAMP("appInfo"),
    ACQUISITION_INFO_STAMP("acquisitionInfo"),
    CONFIG_STAMP("config"),
    CONNECTION_INFO_STAMP("connectionInfo"),
    DEVICE_INFO_STAMP("deviceInfo"),
    LOCATION_INFO_STAMP("locationInfo"),
}
