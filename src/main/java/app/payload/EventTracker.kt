/*
 * Builds events from the app's calls and stores them through the PostOffice; EventTrackerProvider
 * builds one shared tracker on first use. Custom events carry the session id and number and wait
 * with WHENEVER priority. System events go out IMMEDIATE without session fields. Every event reads
 * the connection again for its extra.
 */
package app.payload

import app.deviceinfo.NetworkInfoProvider
import ir.metrix.internal.utils.common.Clock
import ir.metrix.internal.utils.common.IdGenerator
import ir.metrix.messaging.CustomEvent
import ir.metrix.messaging.SystemEvent
import logging.LoggerHolder
import registry.ComponentRegistry
import session.SessionIdProvider
import session.SessionIdProviderHolder

/**
 * Turns the app's calls into events and hands them to the PostOffice.
 */
class EventTracker(
    val postOffice: PostOffice,
    val sessionIdProvider: SessionIdProvider,
    val networkInfoHelper: NetworkInfoProvider,
) {
    fun trackCustomEvent(slug: String, attributes: Map<String, String>?) {
        LoggerHolder.logger.info("Event", "New custom event received", "Slug" to slug, "Attributes" to attributes)
        // A null attribute map is stored as an empty one, and extra is the connection kind at this
        // moment, such as "wifi".
        postOffice.storeEvent(
            CustomEvent(
                id = IdGenerator.generate(),
                sessionId = sessionIdProvider.sessionId,
                sessionNum = sessionIdProvider.sessionNumber,
                timestamp = Clock.now(),
                priority = Priority.WHENEVER,
                definitionId = slug,
                attributes = attributes.orEmpty(),
                eventTags = emptyMap(),
                extra = networkInfoHelper.networkInfo().connectionType
            )
        )
    }

    fun setUserAttributes(attributes: Map<String, String>) = trackSystemEvent("userAttributes", attributes)

    /** The token of a deeplink the app was opened with, for re-attribution. */
    fun trackDeeplink(token: String) = trackSystemEvent("deeplinkLaunch", mapOf("metrix_token" to token))

    fun trackSystemEvent(name: String, attributes: Map<String, String>) {
        postOffice.storeEvent(
            SystemEvent(
                id = IdGenerator.generate(),
                timestamp = Clock.now(),
                priority = Priority.IMMEDIATE,
                name = name,
                attributes = attributes,
                extra = networkInfoHelper.networkInfo().connectionType
            )
        )
    }
}

object EventTrackerProvider {
    private var instance: EventTracker? = null

    /**
     * Built once and cached. It reuses the shared SessionIdProvider, or creates one from the
     * referrer component's storage and publishes it so other parts share it.
     * ComponentRegistry.referrerComponent must be set before the first call.
     */
    fun get(): EventTracker = instance ?: EventTracker(
        ParcelSenderHolder.getInstance(),
        SessionIdProviderHolder.instance
            ?: SessionIdProvider(ComponentRegistry.referrerComponent.storage).also { SessionIdProviderHolder.instance = it },
        NetworkInfoProvider(ComponentRegistry.referrerComponent.context)
    ).also { instance = it }
}

/**
 * Sends the app's push token to the server.
 */
class PushTokenManager(private val eventTracker: EventTracker) {
    /**
     * The token travels as a pushToken system event, so it is stored with IMMEDIATE priority.
     */
    fun trackFcmToken(token: String) = eventTracker.trackSystemEvent("pushToken", mapOf("token" to token))
}
