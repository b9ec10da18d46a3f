/*
 * OkHttp interceptor that leaves requests unchanged until a signature exists, then adds three
 * headers built from one timestamp. The same millisecond value is both hashed and sent, so the
 * header matches the hashed input.
 */
package network

import app.signing.SignatureVerifier
import core.SdkConfig
import ir.metrix.internal.utils.common.Clock
import okhttp3.Interceptor
import okhttp3.Response
import registry.ComponentRegistry

/**
 * Once a signature was parsed, adds its id, the request time and computeHash's value over the
 * app id and that time to each request.
 */
class RequestSigner(private val signatureVerifier: SignatureVerifier) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!signatureVerifier.hasSignature()) return chain.proceed(chain.request())
        val timestamp = Clock.now().toMillis()
        // Reads metrixInternalComponent, a lateinit that throws if the registry has not been
        // filled; a missing package gives version code 0.
        val hash = signatureVerifier.computeHash(
            signatureVerifier.signature,
            mapOf("appId" to SdkConfig.appId, "timestamp" to timestamp),
            ComponentRegistry.metrixInternalComponent.applicationInfoHelper.versionCode()
        )
        return chain.proceed(
            chain.request().newBuilder()
                .header("X-Signature-Id", signatureVerifier.signature.secretId.toString())
                .header("X-Timestamp", timestamp.toString())
                .header("X-Signature", hash)
                .build()
        )
    }
}
