/*
 * Reports the device's last known coordinates together with a reverse-geocoded address.
 * getLocationInfo first requires coarse or fine location permission. It then asks every enabled
 * provider for its cached fix, keeps the newest and looks up at most one address for it; no fresh
 * location request is made.
 */
package app.deviceinfo

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import logging.LoggerHolder
import java.util.Locale

/**
 * Responsible for getting device's location
 */
internal class LocationProvider(private val context: Context) {
    /**
     * Nullable cast, so a missing location service makes the provider query below yield null
     * rather than throw.
     */
    private val locationManager by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    }

    fun getLocationInfo(): LocationInfo? {
        val location: Location?
        val addressInfo: AddressInfo?

        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED &&
            context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // Without either permission no location is read, and the method ends up returning
            // null.
            location = null
        } else {
            // Get location info from all providers and use the most recent one
            location = locationManager?.getProviders(true)?.mapNotNull {
                locationManager?.getLastKnownLocation(it)?.apply {
                    LoggerHolder.logger.info(
                        "Location",
                        "retrieved last known location",
                        "Provider" to it,
                        "location" to "$latitude, $longitude"
                    )
                }
            }?.reduceOrNull { locA, locB ->
                if (locA.time < locB.time) locB else locA
            }
        }

        if (location != null) {
            // Starts empty so that a geocoder failure still returns coordinates, just with a null
            // address.
            var addresses: List<Address> = listOf()
            val geocoder = Geocoder(context, Locale.getDefault())

            try {
                // Asks for at most one result; a null list from the geocoder counts as no match.
                addresses = geocoder.getFromLocation(location.latitude,
                    location.longitude,
                    1) ?: listOf()
            } catch (exception: Exception) {
                LoggerHolder.logger.error(
                    "Location",
                    "Error trying to get location addresses",
                    "message" to exception.localizedMessage
                )
            }

            addressInfo = addresses.let {
                if (it.isEmpty()) {
                    null
                } else
                    addresses[0].let { address ->
                        AddressInfo(
                            address.featureName,
                            address.adminArea,
                            address.subAdminArea,
                            address.locality,
                            address.subLocality,
                            address.thoroughfare,
                            address.subThoroughfare,
                            address.premises,
                            address.postalCode,
                            address.countryCode,
                            address.countryName,
                            address.latitude,
                            address.longitude
                        )
                    }
            }

            // Coordinates come from the chosen fix, not from the geocoded address.
            return LocationInfo(location.latitude, location.longitude, addressInfo)
        }

        return null
    }
}
