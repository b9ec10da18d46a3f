/*
 * Plain holders for a position and, when known, the address resolved for it.
 */
package app.deviceinfo

class LocationInfo(val lat: Double, val lon: Double, val address: AddressInfo?)

class AddressInfo(
    val featureName: String?,
    val adminArea: String?,
    val subAdminArea: String?,
    val locality: String?,
    val subLocality: String?,
    val thoroughfare: String?,
    val subThoroughfare: String?,
    val premises: String?,
    val postalCode: String?,
    val countryCode: String?,
    val countryName: String?,
    val latitude: Double,
    val longitude: Double,
) {
    /**
     * Every key is always present, mapped to null where its field is null, and named exactly as
     * its property; for example, postalCode is written under "postalCode".
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "featureName" to featureName,
        "adminArea" to adminArea,
        "subAdminArea" to subAdminArea,
        "locality" to locality,
        "subLocality" to subLocality,
        "thoroughfare" to thoroughfare,
        "subThoroughfare" to subThoroughfare,
        "premises" to premises,
        "postalCode" to postalCode,
        "countryCode" to countryCode,
        "countryName" to countryName,
        "latitude" to latitude,
        "longitude" to longitude,
    )
}
