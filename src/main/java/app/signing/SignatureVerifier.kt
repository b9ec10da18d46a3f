/*
 * Turns an encoded SDK signature into an SDKSignature and derives a SHA-256 hash from it.
 * parseSignature shifts each letter by a key built from SdkConfig.appId, Base64-decodes the result
 * and parses it as JSON. Only after it succeeds does hasSignature return true. computeHash joins a
 * version code, the four info values and selected custom map entries into a token and hashes it.
 */
package app.signing

import android.util.Base64
import com.squareup.moshi.Moshi
import app.signing.JsonUtils.floorMod
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import core.SdkConfig
import ir.metrix.SDKSignature
import ir.metrix.internal.MetrixException
import java.security.MessageDigest

class SignatureVerifier {
    lateinit var signature: SDKSignature

    fun hasSignature() = ::signature.isInitialized

    fun computeHash(
        signature: SDKSignature,
        customMap: Map<String, Any?>,
        versionCode: Long
    ): String {

        // Sorting makes the chosen entries depend only on the map's contents, not its iteration
        // order.
        val customKeys = customMap.keys.toList().sorted()
        val list = listOfNotNull(
            floorMod(versionCode, customKeys.size),
            floorMod(signature.info1, customKeys.size),
            floorMod(signature.info2, customKeys.size),
            floorMod(signature.info3, customKeys.size),
            floorMod(signature.info4, customKeys.size)
        )
        // Values are appended in the order of list, each looked up by index into the sorted keys;
        // a null value adds the text null.
        val token = "" + versionCode + signature.info1 + signature.info2 + signature.info3 + signature.info4 +
                list.joinToString("") { customMap[customKeys[it]].toString() }

        // SHA-256 of the token, as upper-case hex
        val bytes = MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8))
        val result = StringBuilder(bytes.size * 2)
        bytes.forEach {
            val value = it.toInt()
            // toInt sign-extends each byte, so the 0x0f masks keep one nibble each; byte 0xAB
            // gives A then B, and 32 digest bytes give 64 characters.
            result.append("0123456789ABCDEF"[value shr 4 and 0x0f])
            result.append("0123456789ABCDEF"[value and 0x0f])
        }
        return result.toString()
    }

    /**
     *  Parse the encoded signature and extract a [SDKSignature] and store it in [signature]
     *  Will throw [MetrixException] exception if the decoded signature is invalid
     *  @param encodedSignature the encoded signature
     */
    fun parseSignature(encodedSignature: String) {
        var salt = SdkConfig.appId
        // Append multiple times the key string to set the array when caesar decrypt
        var saltLength = salt.length
        var i = 0
        // Repeats the appId cyclically until the key is as long as the input; appId abc with a
        // 7-character input gives abcabca.
        while (saltLength < encodedSignature.length) {
            // Reset the pointer to 0
            if (i == salt.length) {
                i = 0
            }
            saltLength += 1
            salt += salt[i]
            i += 1
        }

        val result = arrayOfNulls<Char>(encodedSignature.length)

        //Caesar decrypt
        for (j in encodedSignature.indices) {
            val v = encodedSignature[j].toInt()
            val f = salt[j].toInt()

            result[j] =
                when {
                    // A lowercase letter is shifted against its key letter; c with key a gives (99
                    // - 97 + 40) % 26 + 97 = 113, which is q. Uppercase letters are handled the
                    // same way and upper-cased again, and other characters pass through.
                    v.toChar().isLowerCase() -> ((((v - Character.toLowerCase(f) + 40) % 26) + 97).toChar())
                    v.toChar().isUpperCase() -> Character.toUpperCase(((Character.toLowerCase(v) - Character.toLowerCase(f) + 40) % 26 + 97).toChar())
                    else -> v.toChar()
                }
        }

        //Decode it
        val base64 = Base64.decode(result.joinToString(""), Base64.URL_SAFE)
        val json = String(base64)

        val signature: SDKSignature
        // Malformed JSON and a null result both surface as MetrixException; signature is assigned
        // only after this succeeds, so a failed parse keeps any earlier value.
        try {
            signature = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(SDKSignature::class.java).fromJson(json)!!
        } catch (e: Exception) {
            throw MetrixException("Invalid SDK signature was provided")
        }

        this.signature = signature
    }
}
