/*
 * Holds the shared LastSessionHolder, which SessionFlowProvider creates when it is null.
 */
package session

internal object LastSessionHolderProvider {
    var instance: LastSessionHolder? = null
}
