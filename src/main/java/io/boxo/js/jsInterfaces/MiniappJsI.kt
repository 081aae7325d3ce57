/*
 * Turns JSON request strings from the miniapp's script into IMiniappEvents calls and posts each
 * one through the handler. A parse failure or a missing key is logged against appId through the
 * injected boxo's logger, and nothing is posted.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler
import io.boxo.js.events.IMiniappEvents
import io.boxo.log.exceptions.InvalidJsonException
import io.boxo.sdk.Boxo
import org.json.JSONObject

/** miniapp js interface class - parses miniapp requests from js and posts them to the miniapp events */
class MiniappJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: IMiniappEvents,
    private val boxo: Boxo
) {
    fun getMiniappSettings(body: String) {
        runCatching { JSONObject(body).getString("request_id") }
            .onFailure { boxo.logger.error(appId, InvalidJsonException(it)) }
            .onSuccess { handler.post { events.getMiniappSettings(it) } }
    }

    fun getInitData(body: String) {
        runCatching { JSONObject(body).getString("request_id") }
            .onFailure { boxo.logger.error(appId, InvalidJsonException(it)) }
            .onSuccess { handler.post { events.getInitialData(it) } }
    }

    /**
     * The body is never read, so malformed input cannot stop the close.
     */
    fun closeMiniapp(body: String) {
        handler.post { events.closeMiniapp() }
    }

    /**
     * Needs app_id; the whole parsed object goes along with it, so any extra fields reach
     * openNewMiniapp.
     */
    fun openMiniapp(body: String) {
        runCatching { JSONObject(body).let { it.getString("app_id") to it } }
            .onFailure { boxo.logger.error(appId, InvalidJsonException(it)) }
            .onSuccess { (id, json) -> handler.post { events.openNewMiniapp(id, json) } }
    }
}
