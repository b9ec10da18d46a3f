/*
 * Holds three lateinit groups of SDK parts, which throw if read before the start sets them, and a
 * concurrent map of extra components keyed by class.
 */
package registry

import android.content.Context
import device.AdvertisingInfoProvider
import ir.metrix.internal.GlobalLifecycle
import ir.metrix.internal.MetrixMoshi
import ir.metrix.internal.MetrixStorage
import ir.metrix.internal.ServerConfig
import ir.metrix.internal.lifecycle.Lifecycle
import lifecycle.ReferrerLifecycle
import referrer.ReferrerSource
import utils.ApplicationInfoHelper
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's parts, set by the start, and its registered components, looked up by class.
 */
object ComponentRegistry {
    lateinit var referrerComponent: ReferrerComponent
    lateinit var metrixInternalComponent: MetrixInternalComponent
    lateinit var lifecycleComponent: LifecycleComponent

    /** True while the SDK is still being set up. */
    @Volatile
    var initializing = true

    private val components = ConcurrentHashMap<Class<*>, Any>()

    fun register(component: Any) {
        // Keyed by runtime class, so a later component of the same class replaces the earlier one,
        // and a lookup by supertype or interface finds nothing.
        components[component.javaClass] = component
    }

    /**
     * Returns null when nothing is registered under exactly this class.
     */
    fun <T> get(type: Class<T>): T? = type.cast(components[type])
}

class ReferrerComponent(
    val context: Context,
    val storage: MetrixStorage,
    val referrerLifecycle: ReferrerLifecycle,
    val referrer: ReferrerSource,
)

class MetrixInternalComponent(
    val serverConfig: ServerConfig,
    val moshi: MetrixMoshi,
    val globalLifecycle: GlobalLifecycle,
    val applicationInfoHelper: ApplicationInfoHelper,
    val advertisingInfoProviderInstance: AdvertisingInfoProvider,
)

class LifecycleComponent(val lifecycle: Lifecycle)
