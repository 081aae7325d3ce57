/*
 * Parses login and logout bodies from a mini-app as JSON and posts each parsed request to an
 * IAuthEvents target through the given Handler. On a parse failure the error is logged through the
 * Boxo instance under the app id, and the target is not called.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler

import io.boxo.data.models.ConsentScreenConfig
import io.boxo.js.events.IAuthEvents
import io.boxo.log.exceptions.InvalidJsonException
import io.boxo.sdk.Boxo

import org.json.JSONObject

/**
 * The interface class bridging auth methods from mini-app to client app
 *
 *  @property appId Mini-app ID (used for logs)
 *  @property boxo Boxo SDK global reference
 */
@Suppress("unused")
class AuthJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: IAuthEvents,
    private val boxo: Boxo
) {

    fun login(body: String) {
        runCatching {
            val json = JSONObject(body)
            // Only request_id is required; each consent field falls back to an empty string, so
            // {"request_id":"r1"} yields a config of five empty texts.
            json.getString("request_id") to ConsentScreenConfig(
                json.optString("title", ""),
                json.optString("no_required_fields_description", ""),
                json.optString("required_fields_description", ""),
                json.optString("allow_button", ""),
                json.optString("cancel_button", "")
            )
        }.onFailure {
            boxo.logger.error(appId, InvalidJsonException(it))
        }.onSuccess { (id, config) ->
            handler.post {
                // The post queues the callback on the handler's thread instead of running it on
                // the thread that called login.
                events.login(id, config)
            }
        }
    }

    fun logout(body: String) {
        runCatching {
            JSONObject(body).getString("request_id")
        }.onFailure {
            boxo.logger.error(appId, InvalidJsonException(it))
        }.onSuccess {
            handler.post {
                events.logout(it)
            }
        }
    }
}
