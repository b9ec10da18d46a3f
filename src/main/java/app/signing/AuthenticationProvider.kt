/*
 * Holds one shared SignatureVerifier, which must be assigned before any read.
 */
package app.signing

object AuthenticationProvider {

    lateinit var instance: SignatureVerifier
}
