package app.signing

import ir.metrix.AttributionData

/**
 *  Attribution listener callback
 */
interface AttributionListener {
    /**
     * Over-ride method for receiving callback whenever a new attribution is received.
     *
     * @param data AttributionData object storing details of the received attribution information.
     */
    fun onAttributionChanged(data: AttributionData)
}
