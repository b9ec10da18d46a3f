/*
 * Builds one shared DeviceIdentifierHub on the first get() call and returns that same instance
 * afterwards. Its client is reused from OpenDeviceIdProviderHolder or created and stored there,
 * and that client's OpenDeviceIdProvider is likewise reused from or stored into
 * OpenDeviceIdProviderInstanceHolder, so later callers share these objects.
 */
package app.deviceinfo

import identifier.OpenDeviceIdProvider
import identifier.OpenDeviceIdProviderInstanceHolder
import registry.ComponentRegistry

internal object DeviceIdentifierHubProvider {
    lateinit var instance: DeviceIdentifierHub

    fun get(): DeviceIdentifierHub {
        if (!::instance.isInitialized) {
            instance = DeviceIdentifierHub(
                ComponentRegistry.referrerComponent.context,
                OpenDeviceIdProviderHolder.instance ?: OpenDeviceIdentifierClient(
                    OpenDeviceIdProviderInstanceHolder.instance
                        ?: OpenDeviceIdProvider(ComponentRegistry.referrerComponent.context).also {
                            OpenDeviceIdProviderInstanceHolder.instance = it
                        },
                    ComponentRegistry.referrerComponent.context
                ).also {
                    OpenDeviceIdProviderHolder.instance = it
                },
                ComponentRegistry.metrixInternalComponent.advertisingInfoProviderInstance
            )
        }
        return instance
    }
}
