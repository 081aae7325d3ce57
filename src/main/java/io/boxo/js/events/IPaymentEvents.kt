package io.boxo.js.events

import io.boxo.js.params.PaymentData

/**
 * The native payment target
 */
interface IPaymentEvents {
    /**
     * Receives parsed payment data; parse failures are logged and dropped before this.
     */
    fun paymentEvent(paymentData: PaymentData)
}
