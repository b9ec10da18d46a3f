/*
 * Builds the PostOffice that every getInstance caller shares, wiring it from the component
 * registry on the first call and returning the stored instance on every later call. Each helper
 * the office needs (type limits, event store, stamper, network courier) is taken from its own
 * holder when that holder is already set. Otherwise it is created and written back into that
 * holder, so later lookups elsewhere get the same object.
 */
package app.payload

import app.limits.EventTypeLimits
import app.limits.EventTypeLimitsHolder
import app.signing.AuthenticationProvider
import app.signing.UserIdManagerProvider
import network.ReferrerNetworkCourier
import network.ReferrerNetworkHolder
import registry.ComponentRegistry

object ParcelSenderHolder {
    private lateinit var instance: PostOffice

    fun getInstance(): PostOffice {
        if (!::instance.isInitialized) {
            // Type limits are resolved first because the event store is built with them. A new
            // EventTypeLimits is made from the server config only when its holder is empty.
            val eventStore = EventStoreHolder.instance ?: run {
                val typeLimits = EventTypeLimitsHolder.instance
                        ?: EventTypeLimits(ComponentRegistry.metrixInternalComponent.serverConfig)
                                .also { EventTypeLimitsHolder.instance = it }
                EventStore(typeLimits,
                        ComponentRegistry.metrixInternalComponent.moshi,
                        ComponentRegistry.referrerComponent.context)
                        .also { EventStoreHolder.instance = it }
            }
            val parcelStamper = EventTypeMapperHolder.instance
                    ?: EventTypeMapper().also { EventTypeMapperHolder.instance = it }
            val serverConfig = ComponentRegistry.metrixInternalComponent.serverConfig
            val networkCourier = ReferrerNetworkHolder.instance ?: run {
                val userIdManager = UserIdManagerProvider.getUserIdManager()
                val authenticationProvider = AuthenticationProvider.instance
                ReferrerNetworkCourier(userIdManager, authenticationProvider,
                        ComponentRegistry.metrixInternalComponent.moshi)
                        .also { ReferrerNetworkHolder.instance = it }
            }

            // The user id manager is fetched again here, because the courier branch that also
            // fetches it only runs when no courier is cached.
            instance = PostOffice(eventStore,
                    parcelStamper,
                    serverConfig,
                    networkCourier,
                    UserIdManagerProvider.getUserIdManager(),
                    ComponentRegistry.referrerComponent.context,
                    ComponentRegistry.metrixInternalComponent.globalLifecycle,
                    ComponentRegistry.referrerComponent.referrerLifecycle,
                    ComponentRegistry.referrerComponent.storage,
                    ComponentRegistry.metrixInternalComponent.moshi)
        }

        return instance
    }
}
