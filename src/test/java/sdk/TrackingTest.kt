/*
 * Robolectric tests of what the facade's tracking calls send: custom and revenue events wait for
 * the throttle, user attributes and push tokens go at once, and a failed parcel is retried
 * unchanged.
 */
package sdk

import app.signing.AnalyticsFacade
import currency.Currency
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private lateinit var host: SdkHost

    /**
     * Every test starts with an opened activity, so a session exists before tracking.
     */
    @Before
    fun start() { host = SdkHost().start().also { it.open() } }

    /**
     * Picks the named keys; a missing key maps to null.
     */
    private fun Map<String, Any?>.fields(vararg keys: String) = keys.associateWith { this[it] }

    @Test
    fun customEventWithAttributesReachesTheServerAfterTheThrottle() {
        AnalyticsFacade.trackEventWithAttributes("buy", mapOf("item" to "sword"))
        host.settle()
        // The event is not sent at 25 seconds, and is sent by 31.
        host.advance(25)
        assertEquals(0, host.events("CUSTOM").size)
        host.advance(6)
        val event = host.events("CUSTOM").single()
        assertEquals(mapOf("definitionId" to "buy", "attributes" to mapOf("item" to "sword")), event.fields("definitionId", "attributes"))
        assertEquals(host.events("SESSION_START").single()["sessionId"], event["sessionId"])
    }

    @Test
    fun revenueCarriesCurrencyAndOrderIdAndDefaultsToIrr() {
        // Revenue without a currency reports IRR; the order id goes out as productId, which is
        // null when none is given.
        AnalyticsFacade.trackRevenueWithCurrencyAndOrderId("pay", 2.5, Currency.USD, "o1")
        AnalyticsFacade.trackRevenue("pay2", 3.0)
        host.settle()
        host.advance(31)
        val keys = arrayOf("definitionId", "revenue", "currencyCode", "productId")
        assertEquals(
            listOf(mapOf("definitionId" to "pay", "revenue" to 2.5, "currencyCode" to "USD", "productId" to "o1"),
                mapOf("definitionId" to "pay2", "revenue" to 3.0, "currencyCode" to "IRR", "productId" to null)),
            host.events("REVENUE").map { it.fields(*keys) })
    }

    @Test
    fun userAttributesReachTheServerAtOnce() {
        // Sent without moving the clock, unlike custom events.
        AnalyticsFacade.trackUserAttributes(mapOf("level" to "7", "team" to "red"))
        host.settle()
        val event = host.events("SYSTEM").single()
        assertEquals(mapOf("name" to "userAttributes", "attributes" to mapOf("level" to "7", "team" to "red")), event.fields("name", "attributes"))
    }

    @Test
    fun pushTokenReachesTheServerAtOnce() {
        AnalyticsFacade.setPushToken("fcm-1")
        host.settle()
        val event = host.events("SYSTEM").single()
        assertEquals(mapOf("name" to "pushToken", "attributes" to mapOf("token" to "fcm-1")), event.fields("name", "attributes"))
    }

    @Test
    fun stampedParcelIsSentAndRetriedAfterAFailure() {
        // Only the next parcel fails, so parcels holds the opening parcel, the failed one and its
        // retry.
        host.server.failNextParcels(1)
        AnalyticsFacade.trackUserAttributes(mapOf("a" to "b"))
        host.settle()
        // The retry comes between 9 and 11 seconds after the failure.
        host.advance(9)
        assertEquals(2, host.server.parcels.size)
        host.advance(2)
        val (_, failed, retried) = host.server.parcels.also { assertEquals(3, it.size) }
        assertEquals(failed["events"], retried["events"])
        // The user id is the fifth slash-separated piece of the attribution path; the first piece
        // is empty, before the leading slash.
        val userId = host.server.requests.first { it.path.endsWith("/attribution") }.path.split('/')[4]
        assertEquals(userId, (retried["header"] as Map<*, *>)["userId"])
        val meta = retried["metaData"] as Map<String, Map<String, Any?>>
        // The retry carries the full metaData set, not only the events.
        assertEquals(setOf("appInfo", "acquisitionInfo", "config", "connectionInfo", "deviceInfo", "locationInfo"), meta.keys)
        assertEquals("1.5.1", meta["appInfo"]!!["sdkVersion"])
        assertEquals("tok1", meta["acquisitionInfo"]!!["trackerToken"])
        assertEquals("android", meta["deviceInfo"]!!["os"])
    }
}
