/*
 * Fetches the install referrer once through InstallReferrerClient and keeps it as JSON in
 * MetrixStorage under one key. Every path through fetchReferrer ends by opening ReferrerLifecycle,
 * so waiting tasks run whether or not a referrer was read. allReferrers lists only captured
 * entries, so it stays empty until a read succeeds.
 */
package referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import ir.metrix.internal.MetrixStorage
import lifecycle.ReferrerLifecycle
import logging.LoggerHolder

/**
 * The install referrer, asked once from the store's referrer service and kept in storage.
 */
class ReferrerSource(
    private val context: Context,
    storage: MetrixStorage,
    private val referrerLifecycle: ReferrerLifecycle,
) {
    /**
     * A missing key reads as ReferrerData(), which is not captured.
     */
    private var googlePlayReferrer: ReferrerData by storage.persistedObject(
        "referrer_google_play", ReferrerData(), ReferrerData::class.java
    )

    fun allReferrers() = listOf(googlePlayReferrer).filter { it.captured }

    /**
     * Asks the referrer service unless the referrer is already kept; the referrer lifecycle is
     * ready once the answer, or the lack of one, is known.
     */
    fun fetchReferrer() {
        if (googlePlayReferrer.captured) {
            referrerLifecycle.setReferrerReady()
            return
        }
        val client = InstallReferrerClient.newBuilder(context).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        // A read failure leaves captured false, so the next fetch asks the service
                        // again; a non-OK response does the same.
                        googlePlayReferrer = ReferrerData(true, client.installReferrer.installReferrer)
                    } catch (e: Exception) {
                        LoggerHolder.logger.error("Referrer", "Unable to read the install referrer", e)
                    }
                } else {
                    LoggerHolder.logger.warn("Referrer", "Install referrer is not available", "Response" to responseCode)
                }
                // The connection ends on both outcomes before the lifecycle opens.
                client.endConnection()
                referrerLifecycle.setReferrerReady()
            }

            override fun onInstallReferrerServiceDisconnected() {
                // A disconnect after setup can open the gate a second time; ReadyGate.open then
                // finds an empty queue and runs nothing.
                referrerLifecycle.setReferrerReady()
            }
        })
    }

    class ReferrerData(val captured: Boolean = false, val referrerUrl: String? = null)
}
