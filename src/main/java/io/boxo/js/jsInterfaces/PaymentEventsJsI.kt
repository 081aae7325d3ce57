package io.boxo.js.jsInterfaces

import android.os.Handler
import io.boxo.js.events.IPaymentEvents
import io.boxo.js.params.toPaymentData
import io.boxo.log.exceptions.InvalidJsonException
import io.boxo.sdk.Boxo
import org.json.JSONObject

/** payment js interface class - parses payment requests from js and posts them to the payment events */
class PaymentEventsJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: IPaymentEvents,
    private val boxo: Boxo
) {
    fun paymentEvent(body: String) {
        // Any exception thrown by toPaymentData, not only a JSON syntax error, is logged as
        // InvalidJsonException and drops the request.
        runCatching { JSONObject(body).toPaymentData() }
            .onFailure { boxo.logger.error(appId, InvalidJsonException(it)) }
            .onSuccess { handler.post { events.paymentEvent(it) } }
    }
}
