/*
 * Builds a Revenue event from the given slug, amount, currency and order ID and stores it through
 * the event tracker's post office. The session ID, session number, timestamp and connection type
 * are read when invoke runs, not when the action is constructed. If the component cannot be
 * obtained, nothing is logged or stored beyond the helper's warning.
 */
package app.signing

import app.payload.EventType
import app.payload.Priority
import currency.Currency
import ir.metrix.internal.utils.common.Clock
import ir.metrix.internal.utils.common.IdGenerator
import ir.metrix.messaging.Revenue
import logging.LoggerHolder
import util.PairFactory

class SendRevenueAction(
    private val slug: String,
    private val amount: Double,
    private val currency: Currency,
    private val orderId: String?,
) : () -> Unit {
    override fun invoke() {
        ComponentHelper.getComponent("Unable to send new revenue")?.eventCourier()
            ?.let { eventCourier ->
                LoggerHolder.logger.info("Event", "New revenue received",
                    PairFactory.of("Slug", slug),
                    PairFactory.of("Revenue", amount),
                    PairFactory.of("Currency", currency),
                    PairFactory.of("OrderId", orderId))
                // Each revenue gets a freshly generated ID and WHENEVER priority; a null orderId
                // is passed through unchanged.
                eventCourier.postOffice.storeEvent(
                    Revenue(
                        EventType.REVENUE,
                        IdGenerator.generate(),
                        eventCourier.sessionIdProvider.sessionId,
                        eventCourier.sessionIdProvider.sessionNumber,
                        Clock.now(),
                        Priority.WHENEVER,
                        slug,
                        amount,
                        orderId,
                        currency,
                        eventCourier.networkInfoHelper.networkInfo().connectionType
                    )
                )
            }
    }
}
