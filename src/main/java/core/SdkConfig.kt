/*
 * appId is @Volatile, so a write on one thread is seen by reads on others.
 */
package core

object SdkConfig {
    /** The app id read from the manifest's metrix_appId. */
    @Volatile
    var appId: String = ""
}
