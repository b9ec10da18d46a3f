/*
 * Builds random ids with SecureRandom, each character drawn from 36 lowercase letters and digits;
 * the default length is 16.
 */
package ir.metrix.internal.utils.common

import java.security.SecureRandom

object IdGenerator {
    private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"
    private val random = SecureRandom()

    fun generate(length: Int = 16): String =
        String(CharArray(length) { ALPHABET[random.nextInt(ALPHABET.length)] })
}
