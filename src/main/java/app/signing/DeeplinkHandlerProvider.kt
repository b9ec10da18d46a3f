/*
 * Lazily builds one shared DeeplinkHandler from the registry and holder singletons on the first
 * getDeeplinkHandler call, then returns that same instance afterwards.
 */
package app.signing

import network.ReferrerNetworkHolder
import registry.ComponentRegistry
import session.SessionIdProviderHolder

object DeeplinkHandlerProvider {

    lateinit var instance: DeeplinkHandler

    fun getDeeplinkHandler(): DeeplinkHandler {
        // The !! operators throw if the session id holder or the network holder is still null when
        // this first call runs.
        if (!::instance.isInitialized) {
            instance = DeeplinkHandler(
                sessionIdProvider = SessionIdProviderHolder.instance!!,
                networkCourier = ReferrerNetworkHolder.instance!!,
                referrerLifecycle = ComponentRegistry.referrerComponent.referrerLifecycle,
                referrer = ComponentRegistry.referrerComponent.referrer,
                context = ComponentRegistry.referrerComponent.context,
                applicationInfoHelper = ComponentRegistry.metrixInternalComponent.applicationInfoHelper,
                metrixStorage = ComponentRegistry.referrerComponent.storage
            )
        }
        return instance
    }

}
