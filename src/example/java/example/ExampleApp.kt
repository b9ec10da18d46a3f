/*
 * Drives the SDK end to end in a single test. It writes the manifest meta-data, points the network
 * courier at a local server, fakes an install referrer and starts the SDK through its content
 * provider. It then registers listeners and walks activities and every public call, settling
 * worker and main-looper work after each step. At the end it prints what the server received,
 * grouped by event type, the signed request headers, what the listeners were given and any
 * activity the SDK started.
 */
package example

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import app.core.MetrixInitializer
import app.signing.AnalyticsFacade
import app.signing.AttributionListener
import app.signing.DeeplinkLauncher
import app.signing.UserIdListener
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.ReferrerDetails
import currency.Currency
import ir.metrix.AttributionData
import ir.metrix.internal.TaskRunner
import listeners.SessionIdListener
import listeners.SessionNumberListener
import localserver.LocalAnalyticsServer
import network.ReferrerNetworkCourier
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class HomeActivity : Activity()
class ShopActivity : Activity()

/**
 * The host app's part, under Robolectric: its manifest, a local server in place of the real one,
 * the start as Android runs it, and every public call. Prints what the SDK's own code produced.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /**
     * The Robolectric application; its package manager shadow is where the manifest data and the
     * test's activities are put.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Listener output in the order the SDK delivered it, printed at the end.
     */
    private val given = mutableListOf<String>()

    @Test
    fun run(): Unit = LocalAnalyticsServer().use { server ->
        // The app's manifest meta-data; the signature is encoded for the app id "exampleapp".
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = Bundle().apply {
            putString("metrix_appId", "exampleapp")
            putString("metrix_trackerToken", "launch-campaign")
            putString("metrix_storeName", "play")
            putString("metrix_signature", "uhVxATDkAYHSLAJ6CkxjqF5kcwUuPkUhYxRpYymvPv8wJge1Oks4XAKmryAwChU6PQUiNUUbUkmrPy80YsavNgUlNUH9")
        }
        // Set before the provider below is created, so the requests the SDK makes go to the local
        // server.
        ReferrerNetworkCourier.serverAddress = server.baseUrl
        // The app was installed from a tracker link whose deeplink opens the shop.
        server.registerTracker("shop-tracker", "exampleapp://shop/42")
        // The referrer's metrix_token matches the tracker registered just above, which carries the
        // shop deeplink.
        InstallReferrerClient.setDeviceReferrer(ReferrerDetails("utm_source=ads&is_deeplink=true&metrix_token=shop-tracker"))
        val shop = ComponentName(app, ShopActivity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(shop)
        shadowOf(app.packageManager).addIntentFilterForActivity(shop, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("exampleapp") })

        // Creating the provider runs MetrixInitializer.onCreate as Android would at app start; the
        // listeners are set only after it.
        Robolectric.buildContentProvider(MetrixInitializer::class.java).create()
        // Each listener only appends a line to given.
        AnalyticsFacade.setUserIdListener(object : UserIdListener {
            override fun onUserIdReceived(id: String) { given += "user id: $id" }
        })
        AnalyticsFacade.setSessionIdListener(object : SessionIdListener {
            override fun onSessionIdChanged(sessionId: String) { given += "session id: $sessionId" }
        })
        AnalyticsFacade.setSessionStateListener(object : SessionNumberListener {
            override fun onSessionNumberChanged(sessionNumber: Int) { given += "session number: $sessionNumber" }
        })
        AnalyticsFacade.setAttributionListener(object : AttributionListener {
            override fun onAttributionChanged(data: AttributionData) { given += "attribution: $data" }
        })
        AnalyticsFacade.setDeeplinkLauncher(object : DeeplinkLauncher {
            override fun launchReceivedDeeplink(deeplink: Uri): Boolean { given += "deeplink offered: $deeplink"; return true }
        })
        // Lets the start-up work, such as the referrer fetch begun in onCreate, run before any
        // activity appears.
        settle()

        // setup drives create, start and resume, which reach the session flow through the
        // subscriptions made at start.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        settle()
        AnalyticsFacade.trackEvent("app_open")
        AnalyticsFacade.trackEventWithAttributes("view_item", mapOf("item" to "42"))
        // The four revenue calls cover each pairing of an optional currency and an optional order
        // id.
        AnalyticsFacade.trackRevenue("purchase", 150000.0)
        AnalyticsFacade.trackRevenueWithCurrency("purchase", 4.99, Currency.USD)
        AnalyticsFacade.trackRevenueWithOrderId("purchase", 90000.0, "order-1")
        AnalyticsFacade.trackRevenueWithCurrencyAndOrderId("purchase", 2.5, Currency.EUR, "order-2")
        AnalyticsFacade.trackUserAttributes(mapOf("level" to "7"))
        AnalyticsFacade.setPushToken("push-token-123")
        settle()
        // Pausing the only activity feeds the activity pause flow.
        home.pause()
        settle()
        // Reopened by a link that carries a tracker token: the token is sent for re-attribution.
        Robolectric.buildActivity(ShopActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://shop/7?metrix_token=reengage"))).setup().pause()
        settle()
        advance(31)  // past the send throttle and the session-end delay

        println("\n== What the server received ==")
        // Every parcel's events are flattened and grouped by type; the generated id and the
        // timestamp differ on each run, so they are left out of the printed lines along with
        // sessionId and extra.
        server.parcels.flatMap { it["events"] as List<Map<String, Any?>> }.groupBy { it["type"] }.forEach { (type, events) ->
            println("$type (${events.size}):")
            events.forEach { event -> println("  " + event.filterKeys { it !in setOf("id", "timestamp", "sessionId", "extra") }) }
        }
        println("first parcel header: ${server.parcels.first()["header"]}")
        // Only the metaData keys of the first parcel are printed, not their values.
        println("stamps: ${(server.parcels.first()["metaData"] as Map<*, *>).keys}")
        // Shows the headers starting with x- on the first request sent to /parcels.
        server.requests.first { it.path == "/parcels" }.headers.filterKeys { it.startsWith("x-") }.forEach { println("signed request: $it") }
        println("\n== What the app was given ==")
        given.forEach { println(it) }
        // nextStartedActivity is the first started intent not yet read; it is null when nothing
        // was started.
        shadowOf(app).nextStartedActivity?.let { println("opened: ${it.data} in ${it.component?.className ?: it.`package`}") }
    }

    /**
     * Five rounds give work that one thread hands to the other a later round in which to run.
     */
    private fun settle() = repeat(5) {
        val latch = CountDownLatch(1)
        // The latch counts down once the worker runs this task; await gives up after five seconds
        // without failing the test.
        TaskRunner.runOnWorker { latch.countDown() }
        latch.await(5, TimeUnit.SECONDS)
        // Runs every task already posted to the paused main looper, including any the worker
        // handed over.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    /**
     * Moves the main looper's clock forward, running tasks that come due, then settles, so delayed
     * work fires without real waiting.
     */
    private fun advance(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        settle()
    }
}
