/*
 * Parses clipboard set and get requests from a mini-app's JSON body and posts them to an
 * IClipboardEvents target on the given Handler's thread. Malformed or incomplete JSON is logged
 * under the app id, and the request is dropped.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler

import io.boxo.js.events.IClipboardEvents
import io.boxo.log.exceptions.InvalidJsonException
import io.boxo.sdk.Boxo

import org.json.JSONObject

/**
 * The interface class bridging clipboard methods from mini-app to client app
 *
 *  @property appId Mini-app ID (used for logs)
 */
@Suppress("unused")
class ClipboardJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: IClipboardEvents
) {

    fun setClipboard(body: String) {
        runCatching {
            val json = JSONObject(body)
            // Both keys are required: getString throws on a missing key, so {"request_id":"r1"}
            // without data is logged rather than forwarded.
            json.getString("request_id") to json.getString("data")
        }.onFailure {
            Boxo.logger.error(appId, InvalidJsonException(it))
        }.onSuccess { (requestId, data) ->
            handler.post {
                events.setClipboard(requestId, data)
            }
        }
    }

    fun getClipboard(body: String) {
        runCatching {
            // A body with no request_id fails here, so the target is never asked for the clipboard
            // without an id to answer to.
            JSONObject(body).getString("request_id")
        }.onFailure {
            Boxo.logger.error(appId, InvalidJsonException(it))
        }.onSuccess { requestId ->
            handler.post {
                events.getClipboard(requestId)
            }
        }
    }
}
