/*
 * Holds the shared SessionIdProvider, which SessionFlowProvider creates when it is null.
 */
package session

internal object SessionIdProviderHolder {
    var instance: SessionIdProvider? = null
}
