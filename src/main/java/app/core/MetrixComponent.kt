/*
 * Gives SDK code one place to reach its shared parts: each call returns whatever the matching
 * provider or holder keeps at that moment. MetrixInitializer.onCreate fills the holders, so an
 * accessor ending in !! throws NullPointerException if it is called before then.
 */
package app.core

import app.deviceinfo.DeviceIdentifierHubProvider
import app.deviceinfo.DeviceInfoProviderHolder
import app.deviceinfo.LocationProviderHolder
import app.deviceinfo.NetworkInfoCollectorHolder
import app.payload.EventTrackerProvider
import app.payload.PushTokenManager
import app.signing.AttributionManagerProvider
import app.signing.DeeplinkHandlerProvider
import app.signing.UserIdManagerProvider
import app.signing.UserInfoHolder
import registry.ComponentRegistry
import session.SessionIdProviderHolder

/**
 * The SDK's component: hands out the one instance of each part its provider or holder keeps.
 */
class MetrixComponent {
    /**
     * Built on first use and then kept; it wraps the tracker EventTrackerProvider returns at that
     * time.
     */
    private val pushTokenManager by lazy { PushTokenManager(EventTrackerProvider.get()) }

    fun attributionManager() = AttributionManagerProvider.get()

    fun eventCourier() = EventTrackerProvider.get()

    fun userIdProvider() = UserIdManagerProvider.getUserIdManager()

    fun sessionIdProvider() = SessionIdProviderHolder.instance

    fun deeplinkManager() = DeeplinkHandlerProvider.getDeeplinkHandler()

    fun pushTokenManager() = pushTokenManager

    fun applicationInfoHelper() = ComponentRegistry.metrixInternalComponent.applicationInfoHelper

    /**
     * The same NetworkInfoProvider the tracker reads for each event's extra.
     */
    fun networkInfoProvider() = eventCourier().networkInfoHelper

    internal fun networkInfoCollector() = NetworkInfoCollectorHolder.instance!!

    fun hardwareInfo() = DeviceInfoProviderHolder.instance!!

    internal fun deviceIdentifierHub() = DeviceIdentifierHubProvider.get()

    fun userData() = UserInfoHolder.userInfo!!

    internal fun locationInfoProvider() = LocationProviderHolder.instance!!
}
