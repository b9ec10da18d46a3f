/*
 * Scans every stored referrer for a deeplink marker and hands each deeplink it finds to
 * DeeplinkHandler. The link is taken directly from a URL-safe base64 metrix_deeplink parameter.
 * Otherwise it is fetched by calling the tracker API with the metrix_token parameter and parsing
 * the returned location. Because this class is a function type, an instance can be passed wherever
 * a () -> Unit task is expected.
 */
package app.signing

import android.net.Uri
import android.util.Base64
import app.deviceinfo.HeaderErrorHandler
import logging.LoggerHolder
import utils.StringSanitizer

class ReferrerProcessor(private val deeplinkHandler: DeeplinkHandler) : () -> Unit {

    override fun invoke() {
        deeplinkHandler.referrer.allReferrers().forEach {
            val referrer = it.referrerUrl ?: return@forEach
            val decodedReferrer = Uri.decode(referrer)
            // Referrers without a URL, or whose decoded URL lacks is_deeplink=true, are skipped.
            if (decodedReferrer == null || !deeplinkHandler.isDeeplinkUrl(decodedReferrer)) return@forEach
            // Extract deeplink
            val deeplink = StringSanitizer.extractParameter(
                decodedReferrer,
                "metrix_deeplink"
            )?.let { encoded ->
                runCatching { Base64.decode(encoded, Base64.URL_SAFE) }.getOrNull()?.toString(Charsets.UTF_8)
            }?.let { decoded ->
                Uri.parse(decoded)
            }
            // A missing parameter or invalid base64 leaves deeplink null, so control falls through
            // to the tracker lookup.
            if (deeplink != null) {
                deeplinkHandler.deeplink = deeplink
                deeplinkHandler.deeplinkReceived = true
                deeplinkHandler.handleDeeplink(deeplink)
            } else {
                // Resolve the deeplink through the location header of the tracker
                try {
                    // The token is read from the decoded referrer; without one this
                    // referrer is skipped.
                    val trackerToken = StringSanitizer.extractParameter(
                        decodedReferrer,
                        "metrix_token"
                    ) ?: return@forEach

                    // The call is enqueued, so only exceptions thrown while building or enqueueing
                    // it reach the catch below; the lambda runs later with the location string.
                    deeplinkHandler.networkCourier.trackerApi.getTracker(
                        trackerToken
                    )
                        .enqueue(HeaderErrorHandler("location", emptyArray()) { location ->
                            var deferredDeeplink: Uri? = null
                            DeeplinkHandler.INTENT_URI_PATTERN.find(location)?.also {
                                val (deeplinkPath, scheme) = it.destructured
                                deferredDeeplink = Uri.parse("$scheme://$deeplinkPath")
                            } ?: LoggerHolder.logger.error(
                                "Deeplink",
                                "Invalid tracker location provided.",
                                "Location" to location
                            )
                            deferredDeeplink?.let { deepLink ->
                                deeplinkHandler.deeplink = deepLink
                                deeplinkHandler.deeplinkReceived = true
                                deeplinkHandler.handleDeeplink(deepLink)
                            }
                        })
                } catch (error: Exception) {
                    LoggerHolder.logger.errorLog().withError(error).withTag("Deeplink").log()
                }
            }
        }
    }
}
