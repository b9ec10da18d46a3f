/*
 * Starts the SDK in the order its parts depend on each other. It builds the shared objects and
 * publishes them to the registry and holders, then loads and checks the manifest config. Only
 * after that does it register MetrixComponent and subscribe to activity lifecycle flows. It
 * arranges a single attribution request for when the referrer is ready, then starts the referrer
 * fetch and the server config refresh. The global lifecycle is marked ready last. A failed config
 * load ends start-up early.
 */
package app.core

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import app.deviceinfo.DeviceInfoProviderHolder
import app.deviceinfo.LocationProvider
import app.deviceinfo.LocationProviderHolder
import app.deviceinfo.NetworkInfoCollector
import app.deviceinfo.NetworkInfoCollectorHolder
import app.payload.ParcelSenderHolder
import app.signing.AttributionManagerProvider
import app.signing.AuthenticationProvider
import app.signing.DeeplinkActivityHandler
import app.signing.DeeplinkHandlerProvider
import app.signing.ManifestConfigLoader
import app.signing.ManifestConfigProvider
import app.signing.ReferrerProcessor
import app.signing.RequestAttributionAction
import app.signing.SignatureVerifier
import app.signing.UserData
import app.signing.UserIdManagerProvider
import app.signing.UserInfoHolder
import common.ReferrerLifecycleProvider
import device.AdvertisingInfoProvider
import device.HardwareInfo
import ir.metrix.internal.GlobalLifecycle
import ir.metrix.internal.MetrixMoshi
import ir.metrix.internal.MetrixStorage
import ir.metrix.internal.ServerConfig
import ir.metrix.internal.TaskRunner
import ir.metrix.internal.lifecycle.Lifecycle
import ir.metrix.internal.utils.rx.subscribe
import lifecycle.ReferrerLifecycle
import logging.LoggerHolder
import referrer.ReferrerSource
import registry.ComponentRegistry
import registry.LifecycleComponent
import registry.MetrixInternalComponent
import registry.ReferrerComponent
import session.ActivityDurationErrorHandler
import session.ActivityDurationUpdateHandler
import session.ActivityResumeHandler
import session.SessionFlowProvider
import session.SessionResumeErrorHandler
import utils.ApplicationInfoHelper
import utils.ManifestReader
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Starts the SDK: Android creates this provider, as the manifest declares it, when the app starts.
 */
class MetrixInitializer : ContentProvider() {

    override fun onCreate(): Boolean {
        // A ContentProvider's context is set before onCreate runs; every part below keeps the
        // application context.
        val application = context!!.applicationContext as Application
        // Stays true through setup and is cleared on both exits, the early return and the normal
        // end.
        ComponentRegistry.initializing = true
        val moshi = MetrixMoshi()
        val storage = MetrixStorage(application, moshi)
        // One ReferrerLifecycle is shared: it is published here, handed to ReferrerSource and
        // ReferrerComponent, and used below to wait for the referrer.
        val referrerLifecycle = ReferrerLifecycle(application).also { ReferrerLifecycleProvider.instance = it }
        val referrer = ReferrerSource(application, storage, referrerLifecycle)
        val globalLifecycle = GlobalLifecycle()
        val serverConfig = ServerConfig()
        val lifecycle = Lifecycle(application)
        // EventTrackerProvider.get reads storage and context from this component, so it must be
        // set before any tracker is built.
        ComponentRegistry.referrerComponent = ReferrerComponent(application, storage, referrerLifecycle, referrer)
        ComponentRegistry.metrixInternalComponent = MetrixInternalComponent(
            serverConfig, moshi, globalLifecycle, ApplicationInfoHelper(application), AdvertisingInfoProvider(application)
        )
        ComponentRegistry.lifecycleComponent = LifecycleComponent(lifecycle)
        // The same HardwareInfo is published and also handed to NetworkInfoCollector.
        val hardwareInfo = HardwareInfo(application).also { DeviceInfoProviderHolder.instance = it }
        NetworkInfoCollectorHolder.instance = NetworkInfoCollector(application, hardwareInfo)
        LocationProviderHolder.instance = LocationProvider(application)

        // UserData and the verifier are set first because the config loader is built from them.
        UserInfoHolder.userInfo = UserData()
        AuthenticationProvider.instance = SignatureVerifier()
        ManifestConfigProvider.config =
            ManifestConfigLoader(ManifestReader(application), UserInfoHolder.userInfo!!, AuthenticationProvider.instance)
        try {
            // Any Exception from reading or checking the manifest config stops start-up here.
            ManifestConfigProvider.config.loadManifestConfig()
        } catch (e: Exception) {
            LoggerHolder.logger.error("Initialization", "Metrix is not started: the manifest config is invalid", e)
            // After this return nothing below runs: MetrixComponent is not registered and setReady
            // is not called, while onCreate still returns true.
            ComponentRegistry.initializing = false
            return true
        }
        // Registered only once the config has loaded.
        ComponentRegistry.register(MetrixComponent())

        val sessionFlow = SessionFlowProvider.getSessionFlow()
        // Each activity resume reaches the session flow through ActivityResumeHandler and each
        // pause through ActivityDurationUpdateHandler; the other handler in each pair is named for
        // errors.
        lifecycle.activityFlow.subscribe(SessionResumeErrorHandler(sessionFlow), ActivityResumeHandler(sessionFlow))
        lifecycle.activityPauseFlow.subscribe(ActivityDurationErrorHandler(sessionFlow), ActivityDurationUpdateHandler(sessionFlow))
        val attributionManager = AttributionManagerProvider.get()
        // Each created activity goes to DeeplinkActivityHandler, which holds the attribution
        // manager.
        lifecycle.activityCreateFlow.subscribe(onNext = DeeplinkActivityHandler(attributionManager))
        // Called only to have the parcel sender built during start-up; the returned instance is
        // not kept here.
        ParcelSenderHolder.getInstance()

        // Attribution is asked once the referrer is ready and a user id is known.
        val requestAttribution = RequestAttributionAction(attributionManager)
        val userIdManager = UserIdManagerProvider.getUserIdManager()
        // Keeps the attribution request to at most one: whichever path first wins
        // compareAndSet(false, true) runs it, and the other path is skipped.
        val requested = AtomicBoolean()
        val deeplinkHandler = DeeplinkHandlerProvider.getDeeplinkHandler()
        referrerLifecycle.whenReferrerReady {
            // A deferred deeplink is looked for only while it may still be launched: once, in the first session.
            if (!deeplinkHandler.deferredDeeplinkLaunched && deeplinkHandler.sessionIdProvider.isFirstSession) {
                TaskRunner.runOnWorker(ReferrerProcessor(deeplinkHandler))
            }
            // Subscribed before the direct check below, so a user id that arrives in between still
            // triggers the request. For example, with no id yet, the first userIdUpdated emission
            // runs the request and later emissions are filtered out.
            globalLifecycle.userIdUpdated.filter { requested.compareAndSet(false, true) }
                .subscribe { requestAttribution() }
            // When the id is already known, the request goes to the worker at once, and later
            // userIdUpdated emissions find the flag already set.
            if (userIdManager.userId.isNotEmpty() && requested.compareAndSet(false, true)) {
                TaskRunner.runOnWorker(requestAttribution)
            }
        }
        // The ready callback above is registered before the fetch starts.
        referrer.fetchReferrer()
        serverConfig.refresh()

        ComponentRegistry.initializing = false
        // Marked ready only after every part is registered and the initializing flag is cleared.
        globalLifecycle.setReady()
        return true
    }

    /**
     * The provider exists only to run onCreate and serves no data: query and getType return null,
     * insert returns null, and delete and update report zero rows.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
