/*
 * Turns JSON strings from the miniapp's script into calls on ILocationEvents. Each call is posted
 * through the handler, so the events run on the handler's thread rather than the caller's. A body
 * that fails to parse, or lacks a required key, is logged as InvalidJsonException against appId
 * and posts nothing.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler
import io.boxo.data.models.LocationRequestConfig
import io.boxo.js.events.ILocationEvents
import io.boxo.js.params.toLocationParam
import io.boxo.log.exceptions.InvalidJsonException
import io.boxo.sdk.Boxo
import org.json.JSONObject

/** location js interface class - parses location requests from js and posts them to the location events */
class LocationJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: ILocationEvents
) {
    /**
     * Only request_id is required; the five dialog texts become empty strings when absent.
     */
    fun getGeodata(body: String) {
        runCatching {
            val json = JSONObject(body)
            json.getString("request_id") to LocationRequestConfig(
                json.optString("logo", ""),
                json.optString("title", ""),
                json.optString("description", ""),
                json.optString("allow_button", ""),
                json.optString("skip_button", "")
            )
        }.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }
            .onSuccess { (id, config) -> handler.post { events.getGeolocation(id, config) } }
    }

    /**
     * Parsing is left to toLocationParam, and anything it throws is logged as invalid JSON.
     */
    fun openLocation(body: String) {
        runCatching { JSONObject(body).toLocationParam() }
            .onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }
            .onSuccess { handler.post { events.openLocation(it) } }
    }

    /**
     * The body must carry request_id, and that id is all that is forwarded.
     */
    fun chooseLocation(body: String) {
        runCatching { JSONObject(body).getString("request_id") }
            .onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }
            .onSuccess { handler.post { events.chooseLocation(it) } }
    }
}
