package io.boxo.js.events

/**
 * The native transaction target
 */
interface ITransactionEvents {
    /**
     * The payload is handed over as a raw string, not parsed into fields.
     */
    fun transactionTrack(requestId: String, payload: String)
}
