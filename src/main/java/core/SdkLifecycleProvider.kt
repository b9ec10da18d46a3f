/*
 * Returns the GlobalLifecycle of the registered internal component, which must be set first.
 */
package core

import registry.ComponentRegistry

object SdkLifecycleProvider {
    fun get() = ComponentRegistry.metrixInternalComponent.globalLifecycle
}
