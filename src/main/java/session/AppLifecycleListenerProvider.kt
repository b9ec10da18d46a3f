/*
 * Holds the shared AppLifecycleListener, which SessionFlowProvider creates when it is null.
 */
package session

internal object AppLifecycleListenerProvider {
    var instance: AppLifecycleListener? = null
}
