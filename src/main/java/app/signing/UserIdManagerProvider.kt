/*
 * Builds one UserIdManager on the first getUserIdManager call from the lifecycle, legacy support
 * and referrer storage providers, then keeps returning that same instance.
 */
package app.signing

import core.LegacySupportProvider
import core.SdkLifecycleProvider
import registry.ComponentRegistry

object UserIdManagerProvider {

    lateinit var instance: UserIdManager

    fun getUserIdManager(): UserIdManager {
        if (!::instance.isInitialized) {
            instance = UserIdManager(
                metrixLifecycle = SdkLifecycleProvider.get(),
                legacySupport = LegacySupportProvider.get(),
                metrixStorage = ComponentRegistry.referrerComponent.storage
            )
        }
        return instance
    }

}
