/*
 * Sends a transaction event for this app and passes its Boolean result to onResult; any thrown
 * failure is logged and reported as false.
 */
package io.boxo.ui.main

import io.boxo.sdk.Boxo

internal suspend fun BoxoViewModel.transactionTrack(payload: String, onResult: (Boolean) -> Unit) {
    runCatching {
        networkService.sendTransactionEvent(appId, payload)
    }.onFailure {
        Boxo.logger.error(appId, it)
        onResult(false)
    }.onSuccess {
        onResult(it)
    }
}
