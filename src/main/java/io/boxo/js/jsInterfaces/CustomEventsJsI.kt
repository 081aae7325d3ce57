package io.boxo.js.jsInterfaces

import android.os.Handler

import io.boxo.js.events.ICustomEvents
import io.boxo.js.params.toCustomEvent
import io.boxo.log.exceptions.InvalidJsonException
import io.boxo.sdk.Boxo

import org.json.JSONObject

/**
 * The interface class bridging custom events from mini-app to client app
 *
 *  @property appId Mini-app ID (used for logs)
 *  @property boxo Boxo SDK global reference
 */
@Suppress("unused")
class CustomEventsJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: ICustomEvents,
    private val boxo: Boxo
) {

    /**
     * Parsing happens on the bridge thread so malformed JSON is caught before anything is posted.
     */
    fun customEvent(body: String) {
        runCatching {
            JSONObject(body).toCustomEvent()
        }.onFailure {
            boxo.logger.error(appId, InvalidJsonException(it))
        }.onSuccess {
            // The parsed event is delivered on the handler's thread.
            handler.post {
                events.customEvent(it)
            }
        }
    }
}
