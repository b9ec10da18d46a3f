/*
 * Creates one shared AttributionManager on the first get() call and returns it afterwards. Its
 * lifecycle, network courier and app lifecycle listener are reused from their holders when already
 * set. Otherwise they are created and written back, so other code sees the same objects. The event
 * tracker comes from EventTrackerProvider.get() and the rest from ComponentRegistry.
 */
package app.signing

import app.payload.EventTrackerProvider
import common.ReferrerLifecycleProvider
import lifecycle.ReferrerLifecycle
import network.ReferrerNetworkCourier
import network.ReferrerNetworkHolder
import registry.ComponentRegistry
import session.AppLifecycleListener
import session.AppLifecycleListenerProvider

internal object AttributionManagerProvider {
    lateinit var instance: AttributionManager

    fun get(): AttributionManager {
        if (!::instance.isInitialized) {
            instance = AttributionManager(
                ReferrerLifecycleProvider.instance
                    ?: ReferrerLifecycle(ComponentRegistry.referrerComponent.context).also {
                        ReferrerLifecycleProvider.instance = it
                    },
                ReferrerNetworkHolder.instance ?: ReferrerNetworkCourier(
                    UserIdManagerProvider.getUserIdManager(),
                    AuthenticationProvider.instance,
                    ComponentRegistry.metrixInternalComponent.moshi
                ).also {
                    ReferrerNetworkHolder.instance = it
                },
                EventTrackerProvider.get(),
                ComponentRegistry.metrixInternalComponent.applicationInfoHelper,
                AppLifecycleListenerProvider.instance ?: AppLifecycleListener(
                    ComponentRegistry.lifecycleComponent.lifecycle,
                    ComponentRegistry.metrixInternalComponent.serverConfig
                ).also {
                    AppLifecycleListenerProvider.instance = it
                },
                ComponentRegistry.referrerComponent.storage
            )
        }
        // Later calls skip construction, so holder changes made after the first call do not affect
        // the returned manager.
        return instance
    }
}
