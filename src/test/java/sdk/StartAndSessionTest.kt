/*
 * Robolectric tests of SDK start-up from manifest meta-data, of session start and stop events and
 * listeners, and of request signing.
 */
package sdk

import app.signing.AnalyticsFacade
import app.signing.SignatureVerifier
import app.signing.UserIdListener
import ir.metrix.SDKSignature
import listeners.SessionIdListener
import listeners.SessionNumberListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndSessionTest {
    @Test
    fun manifestStoreNameAndTrackerTokenReachTheHeader() {
        val host = SdkHost(mapOf("metrix_appId" to "app9", "metrix_trackerToken" to "tk", "metrix_storeName" to "bazaar")).start()
        host.open()
        // The first parcel's header carries an empty userId.
        assertEquals(mapOf("appId" to "app9", "userId" to "", "storeName" to "bazaar", "trackerToken" to "tk"), host.server.parcels.single()["header"])
    }

    @Test
    fun missingAppIdKeepsTheSdkOff() {
        // Without metrix_appId nothing reaches the server, not even after tracking and 31 seconds,
        // and no user id is given.
        val host = SdkHost(mapOf("metrix_trackerToken" to "tok1")).start()
        var userId: String? = null
        AnalyticsFacade.setUserIdListener(object : UserIdListener { override fun onUserIdReceived(id: String) { userId = id } })
        host.open()
        AnalyticsFacade.trackEvent("buy")
        host.advance(31)
        assertEquals(0, host.server.requests.size)
        assertEquals(null, userId)
    }

    @Test
    fun unreadableSignatureKeepsTheSdkOff() {
        // An unreadable signature keeps the SDK from sending anything.
        val host = SdkHost(mapOf("metrix_appId" to "puzzlegame", "metrix_signature" to "not a signature!")).start()
        host.open()
        assertEquals(0, host.server.requests.size)
    }

    @Test
    fun newSessionGivesItsIdAndNumberToListeners() {
        val host = SdkHost().start()
        host.open()
        val got = mutableListOf<Any>()
        // Listeners set after open still get the current session id and number 0 once settled.
        AnalyticsFacade.setSessionIdListener(object : SessionIdListener { override fun onSessionIdChanged(sessionId: String) { got += sessionId } })
        AnalyticsFacade.setSessionStateListener(object : SessionNumberListener { override fun onSessionNumberChanged(sessionNumber: Int) { got += sessionNumber } })
        host.settle()
        assertEquals(listOf(host.events("SESSION_START").single()["sessionId"], 0), got)
    }

    @Test
    fun sessionStopReachesTheServerAfterTheSessionEndDelay() {
        val host = SdkHost().start()
        host.open().pause()
        host.settle()
        // 25 seconds after the pause no stop has been sent; by 31 it has, tied to the started
        // session.
        host.advance(25)
        assertEquals(0, host.events("SESSION_STOP").size)
        host.advance(6)
        val stop = host.events("SESSION_STOP").single()
        assertEquals("MainActivity", stop["activityName"])
        assertEquals(host.events("SESSION_START").single()["sessionId"], stop["sessionId"])
        assertTrue(stop["duration"] as Double > 0)
    }

    @Test
    fun signedRequestsCarryComputeHashForTheirTimestamp() {
        // Same text as UnitRulesTest.SIGNATURE, which that test parses for appId testapp into 7,
        // 11, 22, 33, 44.
        val sig = "joNeLXOdPBWVADN6RdijbB5qglFjTzIcXDKurqEhNjN6QoUtJrbyEy8aNzseYzxnqA5ycaVySoC0gV=="
        val host = SdkHost(mapOf("metrix_appId" to "testapp", "metrix_signature" to sig)).start()
        host.open()
        val signature = SDKSignature(7, 11, 22, 33, 44)
        val requests = host.server.requests
        assertTrue(requests.any { it.path == "/parcels" })
        requests.forEach {
            // Each request is signed over appId and its own x-timestamp, so the expected hash is
            // recomputed per request.
            val ts = it.headers.getValue("x-timestamp").toLong()
            assertEquals("7", it.headers["x-signature-id"])
            assertEquals(SignatureVerifier().computeHash(signature, mapOf("appId" to "testapp", "timestamp" to ts), 0), it.headers["x-signature"])
        }
    }
}
