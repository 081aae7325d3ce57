/*
 * Passes transaction tracking from the page to the view model and sends the result back as a
 * script.
 */
package io.boxo.events

import io.boxo.js.JSFunctions
import io.boxo.js.events.ITransactionEvents
import io.boxo.ui.main.BoxoViewModel

internal class TransactionEvents(
    private val viewModel: BoxoViewModel,
    private val jsFunctions: JSFunctions,
    private val evaluateJavascript: (script: String) -> Unit,
) :
    ITransactionEvents {
    override fun transactionTrack(requestId: String, payload: String) {
        // The callback's result is wrapped with requestId into a script and then evaluated.
        viewModel.transactionTrack(payload) {
            evaluateJavascript(jsFunctions.transactionTrack(requestId, it))
        }
    }
}
