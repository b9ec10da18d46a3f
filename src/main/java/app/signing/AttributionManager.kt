package app.signing

import app.payload.EventTracker
import common.ApplicationInfoHelper
import common.Clock
import ir.metrix.AttributionData
import ir.metrix.internal.c_2
import ir.metrix.internal.g_2
import ir.metrix.internal.utils.common.a_2
import lifecycle.AppConfig
import lifecycle.MetrixLifecycle
import logging.LoggerHolder
import network.ReferrerNetworkCourier
import session.AppLifecycleListener
import util.PairFactory

/**
 * Manages retrieving attribution information for the current user.
 */
class AttributionManager(
    val metrixLifecycle: MetrixLifecycle,
    val networkCourier: ReferrerNetworkCourier,
    val eventCourier: EventTracker,
    val applicationInfoHelper: ApplicationInfoHelper,
    val appLifecycleListener: AppLifecycleListener,
    metrixStorage: g_2,
) {
    /**
     * Incremented before each scheduled retry and passed to Clock.retryDelay. Nothing here resets
     * it.
     */
    var retryCount = 0
    var attributionListener: AttributionListener? = null
    val attributionRetrievedStore = metrixStorage.t("attribution_captured", false)
    val attributionDataStore =
        metrixStorage.v("attribution_data", AttributionData(), AttributionData::class.java)

    var attributionRetrieved: Boolean
        get() = attributionRetrievedStore.getValue(this, ::attributionRetrieved)
        set(value) {
            attributionRetrievedStore.a(this, ::attributionRetrieved, value)
        }

    var attributionData: AttributionData
        get() = attributionDataStore.getValue(this, ::attributionData)
        set(value) {
            attributionDataStore.a(this, ::attributionData, value)
        }

    /** Calls for network api for getting the attribution data. **/
    fun requestAttribution() {
        LoggerHolder.logger.debug("Attribution", "Requesting for attribution info",
            PairFactory.of("Retry count", retryCount))
        a_2.a(networkCourier.api.getAttributionData(AppConfig.appId,
            networkCourier.userIdProvider.getUserId()), { attributionData ->
            LoggerHolder.logger.debug("Attribution", "User attribution info retrieved",
                PairFactory.of("Attribution Info", attributionData))

            // No attribution yet, just schedule a retry
            if (attributionData.f() == AttributionStatus.NOT_ATTRIBUTED_YET) {
                // NOT_ATTRIBUTED_YET leaves the stored flag and data untouched and polls again.
                // Only a definite result is stored.
                c_2.d(Clock.retryDelay(10, ++retryCount)) { requestAttribution() }
            } else {
                this@AttributionManager.attributionRetrieved = true
                this@AttributionManager.attributionData = attributionData
            }
            // Notify the listener even when the user is not attributed yet.
            attributionListener?.run {
                c_2.h { onAttributionChanged(this@AttributionManager.attributionData) }
            }
        }, { throwable ->
            LoggerHolder.logger.error("Attribution",
                "Failed to retrieve attribution info. Scheduling a retry",
                throwable,
                PairFactory.of("Retry count", retryCount))
            // Failures are retried with no cap on retryCount.
            c_2.d(Clock.retryDelay(10, ++retryCount)) { requestAttribution() }
        })
    }
}
