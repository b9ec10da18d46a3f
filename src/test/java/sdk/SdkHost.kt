/*
 * Builds a test host that resets the SDK's static holders, writes manifest meta-data, points the
 * courier at a local server, then starts the SDK through its content provider. Tests drive it with
 * open, settle and advance, and read results from the server's recorded requests and parcels.
 */
package sdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import app.core.MetrixInitializer
import localserver.LocalAnalyticsServer
import network.ReferrerNetworkCourier
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ir.metrix.internal.TaskRunner
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Bare activities that open and the deeplink tests register as targets.
 */
class MainActivity : Activity()
class ShopActivity : Activity()

/**
 * Plays the host app in a test: its manifest meta-data, the local server, and the start as
 * Android runs it. Each test gets the SDK's holders emptied, as a new process would have them.
 */
class SdkHost(meta: Map<String, Any> = mapOf("metrix_appId" to "testapp", "metrix_trackerToken" to "tok1", "metrix_storeName" to "play")) {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = LocalAnalyticsServer()

    init {
        // Setting SDK_LOG sends Android log output to stdout.
        if (System.getenv("SDK_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        // Nulls each holder's static instance field by reflection, so every class named must have
        // one.
        HOLDERS.forEach { name ->
            Class.forName(name).getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // Booleans go in as booleans, everything else as its text.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { meta.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else putString(k, v.toString()) } }
        ReferrerNetworkCourier.serverAddress = server.baseUrl
    }

    /**
     * Creating MetrixInitializer's content provider is what starts the SDK here, as app startup
     * would.
     */
    fun start() = apply { Robolectric.buildContentProvider(MetrixInitializer::class.java).create(); settle() }

    /**
     * setup takes the activity through create, start and resume before the queues are drained.
     */
    fun open(activity: Class<out Activity> = MainActivity::class.java, intent: Intent? = null): ActivityController<out Activity> =
        Robolectric.buildActivity(activity, intent).setup().also { settle() }

    /** Runs what the worker, the main looper and the network have queued, until all is quiet. */
    fun settle() {
        // Runs five rounds, since work on one thread can queue more on another; the latch confirms
        // the worker reached this point, waiting at most 5 seconds, and the sleep gives network
        // threads time.
        repeat(5) {
            val latch = CountDownLatch(1)
            TaskRunner.runOnWorker { latch.countDown() }
            latch.await(5, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Moves the clock on by [seconds], running what falls due. */
    fun advance(seconds: Long) {
        // Robolectric's main-looper clock runs the delayed posts that fall due, including the
        // WorkManager stub's workers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        settle()
    }

    /**
     * Events of every parcel received, in order, filtered by type.
     */
    fun events(type: String) = server.parcels.flatMap { it["events"] as List<Map<String, Any?>> }.filter { it["type"] == type }

    companion object {
        val HOLDERS = listOf(
            "app.signing.AttributionManagerProvider", "app.signing.UserIdManagerProvider",
            "app.signing.DeeplinkHandlerProvider", "app.deviceinfo.DeviceIdentifierHubProvider",
            "app.deviceinfo.OpenDeviceIdProviderHolder", "identifier.OpenDeviceIdProviderInstanceHolder",
            "app.payload.ParcelSenderHolder", "app.payload.EventStoreHolder", "app.payload.EventTypeMapperHolder",
            "app.payload.EventTrackerProvider", "app.limits.EventTypeLimitsHolder", "network.ReferrerNetworkHolder",
            "session.SessionFlowProvider", "session.SessionIdProviderHolder", "session.LastSessionHolderProvider",
            "session.AppLifecycleListenerProvider",
        )
    }
}
