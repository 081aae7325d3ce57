/*
 * Accepts transaction-tracking calls from WebView JavaScript. It parses request_id and payload
 * from the JSON body and posts them to ITransactionEvents on handler's thread; malformed bodies
 * are logged against appId as InvalidJsonException and not forwarded.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler
import android.webkit.JavascriptInterface
import io.boxo.js.events.ITransactionEvents
import io.boxo.log.exceptions.InvalidJsonException
import io.boxo.sdk.Boxo
import org.json.JSONObject

internal class TransactionJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: ITransactionEvents
) {
    @JavascriptInterface
    fun transactionTrack(body: String) {
        val trackData = runCatching {
            val jsonObj = JSONObject(body)
            val requestId = jsonObj.getString("request_id")
            // payload must be present and reaches transactionTrack as a string, not as a parsed
            // object.
            val payload = jsonObj.getString("payload")

            requestId to payload
        }
        trackData.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }
        trackData.onSuccess { (requestId, payload) ->
            handler.post {
                events.transactionTrack(requestId, payload)
            }
        }
    }
}
