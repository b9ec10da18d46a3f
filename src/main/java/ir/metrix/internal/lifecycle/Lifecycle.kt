/*
 * Registers itself with the Application when constructed and turns three activity callbacks into
 * relays: created activities, and the simple class names of resumed and paused ones. Observers run
 * on the thread the callback arrives on, because Observable delivers synchronously.
 */
package ir.metrix.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import ir.metrix.internal.utils.rx.EventRelay

/**
 * The host app's activities, from the Application's activity callbacks.
 */
class Lifecycle(application: Application) : Application.ActivityLifecycleCallbacks {
    /** Names of resumed activities. */
    val activityFlow = EventRelay<String>()
    /** Names of paused activities. */
    val activityPauseFlow = EventRelay<String>()
    /** Created activities. */
    val activityCreateFlow = EventRelay<Activity>()

    init {
        // Each instance registers on its own, so two instances would both emit every callback.
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = activityCreateFlow.emit(activity)

    /**
     * simpleName drops the package, so classes with the same name in different packages look
     * alike.
     */
    override fun onActivityResumed(activity: Activity) = activityFlow.emit(activity.javaClass.simpleName)

    override fun onActivityPaused(activity: Activity) = activityPauseFlow.emit(activity.javaClass.simpleName)

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
