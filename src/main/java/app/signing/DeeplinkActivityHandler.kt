/*
 * Inspects the intent of a launched activity. When the intent is an ACTION_VIEW with a
 * hierarchical URI carrying a metrix_token query parameter, it tracks the deeplink with that token
 * and clears the retrieved-attribution flag. Every other launch is only logged.
 */
package app.signing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import logging.LoggerHolder
import util.PairFactory

class DeeplinkActivityHandler(private val manager: AttributionManager) : (Activity) -> Unit {

    override fun invoke(activity: Activity) {
        var deeplink: Uri? = null

        val action = activity.intent.action
        if (action != null && action == Intent.ACTION_VIEW) {
            LoggerHolder.logger.debug("Session", "activity launched by a deeplink",
                PairFactory.of("action", action),
                PairFactory.of("data", "${activity.intent.data}"),
            )
            deeplink = activity.intent.data
            if (deeplink == null) {
                LoggerHolder.logger.debug("Session", "deeplink intent data was null")
            }
        } else {
            LoggerHolder.logger.debug("Session", "activity launched normally")
        }

        if (deeplink != null) {
            LoggerHolder.logger
                .trace("Attribution", "Triggering re-attribution due to deeplink launch.",
                    PairFactory.of("uri", deeplink.toString()))

            LoggerHolder.logger
                .trace("Attribution", "Extracting metrix token and calling for re-attribution",
                    PairFactory.of("uri", deeplink.toString()))
            var metrixToken: String?
            if (!deeplink.isOpaque) {
                metrixToken = deeplink.getQueryParameter("metrix_token")
            } else {
                metrixToken = null
            }

            if (metrixToken != null) {
                manager.eventCourier.trackDeeplink(metrixToken)
                // With the flag cleared, an AttributionListener set afterwards is not replayed the
                // old data until a new non-pending response arrives.
                manager.attributionRetrieved = false
            }
        }
    }
}
