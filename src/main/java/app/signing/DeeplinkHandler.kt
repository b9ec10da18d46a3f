/*
 * Keeps the deeplink state for the referrer flow and opens a received deeplink when the registered
 * DeeplinkLauncher allows it. ReferrerProcessor sets deeplink and deeplinkReceived, then calls
 * handleDeeplink, which asks the launcher on the UI thread and starts the intent from the worker
 * thread.
 */
package app.signing

import android.content.Context
import android.content.Intent
import android.net.Uri
import ir.metrix.internal.MetrixStorage
import ir.metrix.internal.TaskRunner
import lifecycle.ReferrerLifecycle
import logging.LoggerHolder
import network.ReferrerNetworkCourier
import referrer.ReferrerSource
import session.SessionIdProvider
import utils.ApplicationInfoHelper

class DeeplinkHandler(
    val sessionIdProvider: SessionIdProvider,
    val networkCourier: ReferrerNetworkCourier,
    val referrerLifecycle: ReferrerLifecycle,
    val referrer: ReferrerSource,
    val context: Context,
    val applicationInfoHelper: ApplicationInfoHelper,
    metrixStorage: MetrixStorage,
) {

    /**
     * Persisted under "deferred_deeplink_called" and set to true whenever a launcher is present,
     * whether or not the launcher accepts the link.
     */
    var deferredDeeplinkLaunched: Boolean by metrixStorage.persistedBoolean(
        "deferred_deeplink_called",
        false
    )

    var deeplinkLauncher: DeeplinkLauncher? = null

    var deeplinkReceived: Boolean = false

    var deeplink: Uri? = null


    /**
     * Hands the deeplink to the launcher and opens it if the launcher allows it.
     * @param uri: The deeplink uri.
     */
    fun handleDeeplink(uri: Uri) {
        // With no launcher set, this method changes no state and opens nothing.
        deeplinkLauncher?.let { launcher ->
            deferredDeeplinkLaunched = true
            deeplinkReceived = false

            var launchBySdk = false
            // The launcher is asked on the UI thread, and the worker step is queued from inside
            // that block, so it reads launchBySdk only after the answer is set.
            TaskRunner.runOnUi {
                launchBySdk = launcher.launchReceivedDeeplink(uri)
                TaskRunner.runOnWorker {
                    if (!launchBySdk) return@runOnWorker
                    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        // Limiting the intent to this app's package means the activity query below
                        // finds a match only if one of this app's own activities handles the uri.
                        setPackage(context.packageName)
                    }
                    if (context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()) {
                        LoggerHolder.logger.info(
                            "Deeplink",
                            "Opening deferred deeplink",
                            "deeplink" to uri.toString()
                        )
                        context.startActivity(intent)
                    } else {
                        LoggerHolder.logger.warn(
                            "Deeplink",
                            "Unable to open deeplink",
                            "deeplink" to uri.toString()
                        )
                    }
                }

            }
        }
    }

    /**
     * Plain substring test, so for example "a=1&is_deeplink=true" matches.
     */
    fun isDeeplinkUrl(url: String): Boolean {
        return url.contains("is_deeplink=true")
    }

    companion object {
        val INTENT_URI_PATTERN = Regex("intent://(.*)#.*scheme=([^;]*);")
    }


}
