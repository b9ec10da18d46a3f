package session

import ir.metrix.internal.ServerConfig
import ir.metrix.internal.lifecycle.Lifecycle
import ir.metrix.internal.utils.rx.Observable
import ir.metrix.internal.utils.rx.subscribe

/**
 * Keeps the list of activities the user has moved through and refreshes the
 * server config whenever a different activity comes up.
 */
class AppLifecycleListener(private val lifecycle: Lifecycle, private val serverConfig: ServerConfig) {

    /**
     * Declared before init, so the list exists before the subscription can read it.
     */
    private var activities: MutableList<String> = mutableListOf()

    init {
        activityFlow.filter {
            // The empty check keeps last() from throwing. A repeated resume of the same activity
            // neither appends nor refreshes the config.
            activities.isEmpty() || !isLastActivity(it)
        }.subscribe { activity ->
            activities.add(activity)
            serverConfig.refresh()
        }
    }

    private fun isLastActivity(activity: String) = activities.last() == activity

    val activityFlow: Observable<String>
        get() {
            return lifecycle.activityFlow
        }
}
