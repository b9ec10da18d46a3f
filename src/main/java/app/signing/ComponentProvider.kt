package app.signing

import app.payload.EventTrackerProvider
import common.ReferrerLifecycle
import common.ReferrerLifecycleProvider
import network.ReferrerNetworkCourier
import network.ReferrerNetworkHolder
import registry.ComponentRegistry
import session.AppLifecycleListener
import session.AppLifecycleListenerProvider

/**
 * Builds the AttributionManager on the first call and returns that same object afterwards. Each
 * dependency comes from its holder when one is already set. Otherwise it is created here and
 * stored back, so later lookups share it.
 */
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
                    RequestSignerProvider.get(),
                    SignatureVerifierHolder.instance ?: SignatureVerifier().also {
                        SignatureVerifierHolder.instance = it
                    },
                    ComponentRegistry.metrixInternalComponent.networkClient
                ).also {
                    ReferrerNetworkHolder.instance = it
                },
                EventTrackerProvider.get(),
                ComponentRegistry.metrixInternalComponent.applicationInfoHelper,
                AppLifecycleListenerProvider.instance ?: AppLifecycleListener(
                    ComponentRegistry.lifecycleComponent.lifecycleState,
                    ComponentRegistry.metrixInternalComponent.taskRunner
                ).also {
                    AppLifecycleListenerProvider.instance = it
                },
                ComponentRegistry.referrerComponent.storage
            )
        }
        return instance
    }
}
