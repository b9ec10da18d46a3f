/*
 * Robolectric unit tests of signature hashing and parsing, JSON writing, floorMod and manifest
 * loading, calling those classes directly rather than through a host.
 */
package sdk

import android.os.Bundle
import app.signing.JsonUtils
import app.signing.ManifestConfigLoader
import app.signing.SignatureVerifier
import app.signing.UserData
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import core.SdkConfig
import ir.metrix.MetrixManifestException
import ir.metrix.SDKSignature
import ir.metrix.internal.MetrixException
import ir.metrix.internal.utils.common.Time
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import utils.ManifestReader
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UnitRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun computeHashPicksSortedKeysByFloorModAsUpperHex() {
        val hash = SignatureVerifier().computeHash(
            SDKSignature(7, 11, 22, 33, 44), linkedMapOf("timestamp" to 1000L, "b" to "x", "appId" to "testapp"), -5)
        // keys appId, b, timestamp; -5, 11, 22, 33, 44 floorMod 3 pick b, timestamp, b, appId, timestamp
        val token = "-511223344" + "x" + "1000" + "x" + "testapp" + "1000"
        // Expected hash: SHA-256 of the token in upper-case hex, two digits per byte.
        val sha = MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).joinToString("") { "%02X".format(it) }
        assertEquals(sha, hash)
    }

    @Test
    fun parseSignatureSetsAGoodOneAndKeepsItWhenABadOneFails() {
        // SdkConfig.appId is global, and parsing checks the signature against it, so changing it
        // makes the same text fail.
        SdkConfig.appId = "testapp"
        val verifier = SignatureVerifier().apply { parseSignature(SIGNATURE) }
        verifier.signature.run { assertEquals(listOf(7L, 11L, 22L, 33L, 44L), listOf(secretId.toLong(), info1, info2, info3, info4)) }
        SdkConfig.appId = "otherapp"
        // The failed parse leaves the earlier signature in place.
        assertThrows(MetrixException::class.java) { verifier.parseSignature(SIGNATURE) }
        assertEquals(7, verifier.signature.secretId)
    }

    @Test
    fun writeJsonMapWritesNestedMapsAndTimeAndDropsNullsAndUnsupportedTypes() {
        val buffer = Buffer()
        JsonUtils.writeJsonMap(Moshi.Builder().build(), JsonWriter.of(buffer), mapOf(
            "s" to "a", "n" to 2, "b" to true, "t" to Time(3, TimeUnit.SECONDS),
            "m" to mapOf("d" to 1.5, "x" to null), "l" to listOf(1), "z" to null))
        // Time becomes milliseconds (3 s is 3000), nulls drop at every depth, and the list is
        // dropped as unsupported.
        assertEquals("""{"s":"a","n":2,"b":true,"t":3000,"m":{"d":1.5}}""", buffer.readUtf8())
    }

    @Test
    fun floorModIsNeverNegative() {
        // floorMod(-7, 3) is 2 since -7 = -3·3 + 2, where % would give -1.
        assertEquals(2, JsonUtils.floorMod(-7, 3))
        assertEquals(0, JsonUtils.floorMod(-6, 3))
    }

    /**
     * Writes a fresh meta-data bundle, runs the loader into user and returns that same UserData.
     */
    private fun load(user: UserData = UserData(), meta: Bundle.() -> Unit) = user.also {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = Bundle().apply(meta)
        ManifestConfigLoader(ManifestReader(app), it, SignatureVerifier()).loadManifestConfig()
    }

    @Test
    fun missingOrBlankAppIdIsRefused() {
        // Both an absent and a blank appId throw.
        assertThrows(MetrixManifestException::class.java) { load {} }
        assertThrows(MetrixManifestException::class.java) { load { putString("metrix_appId", " ") } }
    }

    @Test
    fun optionalManifestKeysAreReadOnlyWhenPresent() {
        // Absent optional keys leave UserData's earlier storeName and trackerToken in place, and
        // enabled stays true.
        val kept = load(UserData().apply { storeName = "store0"; trackerToken = "tok0" }) { putString("metrix_appId", "app1") }
        assertEquals(listOf("app1", "store0", "tok0", true), listOf(SdkConfig.appId, kept.storeName, kept.trackerToken, kept.enabled))
        val read = load {
            putString("metrix_appId", "app2"); putString("metrix_storeName", "play"); putString("metrix_trackerToken", "tok1")
            // metrix_deviceId_collection_enabled set to false turns enabled off.
            putBoolean("metrix_deviceId_collection_enabled", false)
        }
        assertEquals(listOf("app2", "play", "tok1", false), listOf(SdkConfig.appId, read.storeName, read.trackerToken, read.enabled))
    }

    companion object {
        /**
         * Parses to 7, 11, 22, 33, 44 when SdkConfig.appId is testapp, and fails for otherapp.
         */
        const val SIGNATURE = "joNeLXOdPBWVADN6RdijbB5qglFjTzIcXDKurqEhNjN6QoUtJrbyEy8aNzseYzxnqA5ycaVySoC0gV=="
    }
}
