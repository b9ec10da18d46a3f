package app.signing

import android.net.Uri

/**
 *  User has to tell us if we can open the deeplink himself, if yes, SDK opens the deeplink automatically
 */
interface DeeplinkLauncher {
    /**
     * Sdk calls this method name on received deeplink.
     * @param deeplink: the deeplink value
     * @return true to let the sdk open the deeplink uri, false otherwise
     */
    fun launchReceivedDeeplink(deeplink: Uri): Boolean
}
