/*
 * Keeps the server's settings in two volatile fields that any thread can read, and replaces both
 * when refresh gets an answer. refresh returns at once when no courier is set; otherwise it runs
 * the blocking call on the worker.
 */
package ir.metrix.internal

import core.SdkConfig
import ir.metrix.internal.utils.common.Time
import logging.LoggerHolder
import network.ReferrerNetworkHolder
import network.executeCall
import java.util.concurrent.TimeUnit

/**
 * The settings the server hands the SDK, with the defaults used until it has answered.
 */
class ServerConfig {
    @Volatile
    var config = Config()
        private set

    @Volatile
    var sessionConfig = SessionConfig()
        private set

    /**
     * Fetches the settings on the worker; a failure keeps the current ones.
     */
    fun refresh() {
        val courier = ReferrerNetworkHolder.instance ?: return
        TaskRunner.runOnWorker {
            // Both fields take the answer's values; any field the JSON leaves out keeps its
            // default from the data class.
            executeCall(courier.api.getConfig(SdkConfig.appId), {
                config = it.config
                sessionConfig = it.sessionConfig
            }, {
                LoggerHolder.logger.warn("Config", "Unable to refresh the server config", "Cause" to it.message)
            })
        }
    }

    data class Config(
        val maxPendingSessionStart: Int = 10,
        val maxPendingSessionStop: Int = 10,
        val maxPendingCustomEvents: Int = 100,
        val maxPendingSystem: Int = 20,
        val eventsPostThrottleTime: Time = Time(30, TimeUnit.SECONDS),
        val eventsPostTriggerCount: Int = 100,
        val sendingEnabled: Boolean = true,
    )

    data class SessionConfig(val sessionEndDelay: Time = Time(30, TimeUnit.SECONDS))

    /** The server's answer. */
    class Model(val config: Config = Config(), val sessionConfig: SessionConfig = SessionConfig())
}
