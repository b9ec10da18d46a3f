/*
 * Holds the one ReferrerLifecycle that MetrixInitializer sets; it is null before that.
 */
package common

import lifecycle.ReferrerLifecycle

object ReferrerLifecycleProvider {
    var instance: ReferrerLifecycle? = null
}
