/*
 * Fetches the user's attribution from the network, stores it and notifies a listener.
 * requestAttribution issues the call. A NOT_ATTRIBUTED_YET response or a failed call schedules
 * another request on a worker thread, with a delay from Clock.backoffDelay and the incremented
 * retryCount. Any other status marks attribution as retrieved and stores the data. Both values are
 * read and written through MetrixStorage-backed stores rather than plain fields. After each
 * successful response, the listener is notified on the UI thread.
 */
package app.signing

import app.payload.EventTracker
import core.SdkConfig
import ir.metrix.AttributionData
import ir.metrix.internal.MetrixStorage
import ir.metrix.internal.TaskRunner
import ir.metrix.internal.utils.common.Clock
import lifecycle.ReferrerLifecycle
import logging.LoggerHolder
import network.ReferrerNetworkCourier
import network.executeCall
import session.AppLifecycleListener
import util.PairFactory
import utils.ApplicationInfoHelper

/**
 * Manages retrieving attribution information for the current user.
 */
class AttributionManager(
    val referrerLifecycle: ReferrerLifecycle,
    val networkCourier: ReferrerNetworkCourier,
    val eventCourier: EventTracker,
    val applicationInfoHelper: ApplicationInfoHelper,
    val appLifecycleListener: AppLifecycleListener,
    metrixStorage: MetrixStorage,
) {
    /**
     * Incremented before each scheduled retry and passed to Clock.backoffDelay. Nothing here resets
     * it.
     */
    var retryCount = 0
    /**
     * Set by AttributionListenerAction and read after each successful response to deliver data on
     * the UI thread.
     */
    var attributionListener: AttributionListener? = null
    /**
     * Stored under "attribution_captured" with default false; DeeplinkActivityHandler sets it back
     * to false when a deeplink carries a metrix token.
     */
    val attributionRetrievedStore = metrixStorage.persistedBoolean("attribution_captured", false)
    val attributionDataStore =
        metrixStorage.persistedObject("attribution_data", AttributionData(), AttributionData::class.java)

    /**
     * Every read and write goes through attributionRetrievedStore, so the value is never cached in
     * this object.
     */
    var attributionRetrieved: Boolean
        get() = attributionRetrievedStore.getValue(this, ::attributionRetrieved)
        set(value) {
            attributionRetrievedStore.setValue(this, ::attributionRetrieved, value)
        }

    var attributionData: AttributionData
        get() = attributionDataStore.getValue(this, ::attributionData)
        set(value) {
            attributionDataStore.setValue(this, ::attributionData, value)
        }

    /** Calls for network api for getting the attribution data. **/
    fun requestAttribution() {
        LoggerHolder.logger.debug("Attribution", "Requesting for attribution info",
            PairFactory.of("Retry count", retryCount))
        executeCall(networkCourier.api.getAttributionData(SdkConfig.appId,
            networkCourier.userIdProvider.userId), { attributionData ->
            LoggerHolder.logger.debug("Attribution", "User attribution info retrieved",
                PairFactory.of("Attribution Info", attributionData))

            // No attribution yet, just schedule a retry
            if (attributionData.status == AttributionStatus.NOT_ATTRIBUTED_YET) {
                // Pre-increment means the first retry uses count 1; two NOT_ATTRIBUTED_YET
                // responses in a row call backoffDelay(10, 1) and then backoffDelay(10, 2).
                TaskRunner.runOnWorker(Clock.backoffDelay(10, ++retryCount)) { requestAttribution() }
            } else {
                this@AttributionManager.attributionRetrieved = true
                this@AttributionManager.attributionData = attributionData
            }
            // Notify the listener even when the user is not attributed yet.
            attributionListener?.run {
                // Reads the stored attributionData, not the response, so a not-yet-attributed user
                // gets the previously stored or default data.
                TaskRunner.runOnUi { onAttributionChanged(this@AttributionManager.attributionData) }
            }
        }, { throwable ->
            LoggerHolder.logger.error("Attribution",
                "Failed to retrieve attribution info. Scheduling a retry",
                throwable,
                PairFactory.of("Retry count", retryCount))
            // Failures share retryCount with not-attributed responses, so the delay keeps growing
            // across both kinds of retry.
            TaskRunner.runOnWorker(Clock.backoffDelay(10, ++retryCount)) { requestAttribution() }
        })
    }
}
