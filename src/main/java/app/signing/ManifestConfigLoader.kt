/*
 * Reads the SDK settings from manifest metadata into SdkConfig, the user data object and the
 * signature verifier. Only appId is mandatory, and loading stops when it is absent or blank.
 */
package app.signing

import android.util.Log
import core.SdkConfig
import ir.metrix.MetrixManifestException
import ir.metrix.internal.MetrixException
import utils.ManifestReader

/**
 * Loads the SDK configuration ([SdkConfig]) from the app's manifest file
 */
internal class ManifestConfigLoader(
    private val manifestReader: ManifestReader,
    private val userConfiguration: UserData,
    private val authentication: SignatureVerifier
) {

    @Throws(MetrixException::class)
    fun loadManifestConfig() {
        // A missing key and a blank value both log a warning and throw MetrixManifestException, so
        // the optional keys below are never read in those cases.
        manifestReader.getString("metrix_appId")?.let {
            if (it.isNotBlank()) {
                SdkConfig.appId = it
            } else {
                Log.w("Metrix", "Invalid appId provided in application manifest")
                throw MetrixManifestException("Invalid appId provided in application manifest")
            }
        } ?: run {
            Log.w("Metrix", "Unable to find appId in application manifest")
            throw MetrixManifestException("Unable to find appId in application manifest")
        }

        manifestReader.getString("metrix_trackerToken")?.let {
            userConfiguration.trackerToken = it
        }

        manifestReader.getString("metrix_storeName")?.let {
            userConfiguration.storeName = it
        }

        // An absent signature leaves the verifier untouched.
        manifestReader.getString("metrix_signature")?.let {
            authentication.parseSignature(it)
        }

        // Defaults to true when the key is absent, so device id collection stays on unless it is
        // disabled.
        manifestReader.getBoolean("metrix_deviceId_collection_enabled", true).run {
            userConfiguration.enabled = this
        }
    }
}
