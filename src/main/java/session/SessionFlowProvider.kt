/*
 * Builds one SessionFlow on the first request and returns that same instance afterwards. Its
 * collaborators come from the component registry. The shared lifecycle listener, session id
 * provider and last-session holder are each created only when their holder is still null, so code
 * that reads those holders sees the same objects that SessionFlow uses.
 */
package session

import app.payload.EventTrackerProvider
import registry.ComponentRegistry

internal object SessionFlowProvider {
    var instance: SessionFlow? = null

    fun getSessionFlow(): SessionFlow {
        if (instance == null) {
            val eventCourier = EventTrackerProvider.get()
            val serverConfig = ComponentRegistry.metrixInternalComponent.serverConfig
            // The listener's init subscribes to the lifecycle's activity flow, so creating it here
            // starts server-config refreshes whenever a different activity comes up.
            if (AppLifecycleListenerProvider.instance == null) {
                AppLifecycleListenerProvider.instance = AppLifecycleListener(
                    ComponentRegistry.lifecycleComponent.lifecycle,
                    ComponentRegistry.metrixInternalComponent.serverConfig
                )
            }
            val appLifecycleListener = AppLifecycleListenerProvider.instance!!
            if (SessionIdProviderHolder.instance == null) {
                // The id provider, the last-session holder and SessionFlow itself all take the
                // referrer component's storage, so their persisted keys share one store.
                SessionIdProviderHolder.instance = SessionIdProvider(ComponentRegistry.referrerComponent.storage)
            }
            val sessionIdProvider = SessionIdProviderHolder.instance!!
            val context = ComponentRegistry.referrerComponent.context
            if (LastSessionHolderProvider.instance == null) {
                LastSessionHolderProvider.instance = LastSessionHolder(ComponentRegistry.referrerComponent.storage)
            }
            val lastSessionHolder = LastSessionHolderProvider.instance!!
            instance = SessionFlow(
                eventCourier,
                serverConfig,
                appLifecycleListener,
                sessionIdProvider,
                context,
                lastSessionHolder,
                ComponentRegistry.referrerComponent.storage
            )
        }
        return instance!!
    }
}
