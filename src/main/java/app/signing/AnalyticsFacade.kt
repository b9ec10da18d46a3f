package app.signing

import currency.Currency
import ir.metrix.internal.TaskRunner
import listeners.SessionIdListener
import listeners.SessionNumberListener
import session.SessionIdChangedNotifier

/**
 * Public facade of the SDK.
 */
object AnalyticsFacade {

    /**
     * Track user attributes
     *
     * @param attrs A map of user attributes.
     */
    @JvmStatic
    fun trackUserAttributes(attrs: Map<String, String>) {
        // Every public call here only queues work on the worker thread, so it returns before the
        // tracking runs.
        TaskRunner.runOnWorker(UserAttributesAction(attrs))
    }

    /**
     * Track an event with specified slug
     *
     * @param slug   The event slug. Register and get slug from the dashboard.
     */
    @JvmStatic
    fun trackEvent(slug: String) {
        // Same as passing null attributes.
        trackEventWithAttributes(slug, null)
    }

    /**
     * Track an event with specified slug and attributes
     *
     * @param slug       The event slug. Register and get slug from the dashboard.
     * @param attributes Optional map of event attributes and their values
     */
    @JvmStatic
    fun trackEventWithAttributes(
        slug: String,
        attributes: Map<String, String>?
    ) {
        TaskRunner.runOnWorker(SendEventAction(slug, attributes))
    }

    /**
     * Track a revenue event with specified slug and IRR currency.
     *
     * @param slug   The event slug. Register and get slug from the dashboard.
     * @param amount revenue amount
     */
    @JvmStatic
    fun trackRevenue(slug: String, amount: Double) {
        // Uses IRR as the currency when none is given.
        trackRevenueWithCurrency(slug, amount, Currency.IRR)
    }

    /**
     * Track a revenue event with specified slug and currency
     *
     * @param slug     The event slug. Register and get slug from the dashboard.
     * @param amount   revenue amount
     * @param currency currency
     */
    @JvmStatic
    fun trackRevenueWithCurrency(slug: String, amount: Double, currency: Currency) {
        trackRevenueWithCurrencyAndOrderId(slug, amount, currency, null)
    }

    /**
     * Track a revenue event with specified slug, IRR currency and order ID to prevent duplicate revenue
     *
     * @param slug    The event slug. Register and get slug from the dashboard.
     * @param amount  revenue amount
     * @param orderId order ID, prevents duplicates
     */
    @JvmStatic
    fun trackRevenueWithOrderId(slug: String, amount: Double, orderId: String) {
        // Uses IRR as the currency, with the given order id.
        trackRevenueWithCurrencyAndOrderId(
            slug,
            amount,
            Currency.IRR,
            orderId
        )
    }

    /**
     * Track a revenue event with specified slug, currency and order ID to prevent duplicate revenue
     *
     * @param slug     The event slug. Register and get slug from the dashboard.
     * @param amount   revenue amount
     * @param currency currency
     * @param orderId  order ID, prevents duplicates
     */
    @JvmStatic
    fun trackRevenueWithCurrencyAndOrderId(
        slug: String,
        amount: Double,
        currency: Currency,
        orderId: String?
    ) {
        // All revenue overloads end here; overloads without an order id pass null.
        TaskRunner.runOnWorker(SendRevenueAction(slug, amount, currency, orderId))
    }

    /**
     * Set attribution listener to receive callback whenever a new attribution is received.
     */
    @JvmStatic
    fun setAttributionListener(listener: AttributionListener) {
        TaskRunner.runOnWorker(AttributionListenerAction(listener))
    }

    /**
     * Set deeplink launcher to launch deeplinks when received from click or impression.
     */
    @JvmStatic
    fun setDeeplinkLauncher(launcher: DeeplinkLauncher) {
        TaskRunner.runOnWorker(DeeplinkListenerAction(launcher))
    }

    /**
     * Set push token
     *
     * @param pushToken push token
     */
    @JvmStatic
    fun setPushToken(pushToken: String) {
        TaskRunner.runOnWorker {
            // If the component or its push token manager is null, the token is dropped.
            ComponentHelper.getComponent("Unable to set push token")?.pushTokenManager()?.trackFcmToken(
                pushToken
            )
        }
    }

    /**
     * Set sessionId listener to receive callback with a sessionId to track a current session
     */
    @JvmStatic
    fun setSessionIdListener(listener: SessionIdListener) {
        TaskRunner.runOnWorker {
            ComponentHelper.getComponent("Unable to set session id listener")?.sessionIdProvider()?.let { sessionIdProvider ->
                sessionIdProvider.sessionIdListener = listener
                // The listener is always stored; it is called at once on the UI thread only when
                // no session id is pending.
                if (!sessionIdProvider.pendingSessionId) {
                    TaskRunner.runOnUi(
                        SessionIdChangedNotifier(
                            listener,
                            sessionIdProvider
                        )
                    )
                }
            }
        }
    }

    /**
     * Set sessionNumber listener to receive callback with a sessionNumber to track state of the app
     */
    @JvmStatic
    fun setSessionStateListener(listener: SessionNumberListener) {
        TaskRunner.runOnWorker(SessionNumberListenerAction(listener))
    }

    /**
     * Set listener to receive the user id
     */
    @JvmStatic
    fun setUserIdListener(listener: UserIdListener?) {
        // A null listener is accepted and passed on as is.
        TaskRunner.runOnWorker(UserIdListenerAction(listener))
    }

}
