/*
 * Forwards each payment event to the payment listener of the view model's current miniapp, along
 * with the activity.
 */
package io.boxo.events

import io.boxo.js.events.IPaymentEvents
import io.boxo.js.params.PaymentData
import io.boxo.ui.main.BoxoActivity
import io.boxo.ui.main.BoxoViewModel

internal class PaymentEvents(
    private val activity: BoxoActivity,
    private val viewModel: BoxoViewModel
) : IPaymentEvents {
    override fun paymentEvent(paymentData: PaymentData) {
        val miniapp = viewModel.miniapp
        // The miniapp is read at call time, and nothing happens when it has no payment listener.
        miniapp.paymentEventListener?.handle(activity, miniapp, paymentData)
    }

}
