/*
 * Maps sensor start and stop requests from the miniapp's script onto ISensorEvents. Each public
 * method picks one of two private parsers and hands it the matching event method as a reference,
 * so parsing, logging and posting are shared.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler
import io.boxo.js.events.ISensorEvents
import io.boxo.log.exceptions.InvalidJsonException
import io.boxo.sdk.Boxo
import org.json.JSONObject

/** sensor js interface class - parses sensor requests from js and posts them to the sensor events */
class SensorJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: ISensorEvents
) {
    /**
     * Posts only the request_id; when the id is missing, InvalidJsonException is logged and
     * nothing runs.
     */
    private fun requestId(body: String, post: (String) -> Unit) {
        runCatching { JSONObject(body).getString("request_id") }
            .onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }
            .onSuccess { handler.post { post(it) } }
    }

    /**
     * optInt gives 0 when interval is absent or not numeric, so only a missing request_id can fail
     * the parse.
     */
    private fun withInterval(body: String, post: (String, Int) -> Unit) {
        runCatching { JSONObject(body).run { getString("request_id") to optInt("interval") } }
            .onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }
            .onSuccess { (id, interval) -> handler.post { post(id, interval) } }
    }

    fun startAccelerometer(body: String) = withInterval(body, events::startAccelerometer)

    fun stopAccelerometer(body: String) = requestId(body, events::stopAccelerometer)

    fun startGyroscope(body: String) = withInterval(body, events::startGyroscope)

    fun stopGyroscope(body: String) = requestId(body, events::stopGyroscope)

    /**
     * The compass takes no interval, unlike the accelerometer and the gyroscope.
     */
    fun startCompass(body: String) = requestId(body, events::startCompass)

    fun stopCompass(body: String) = requestId(body, events::stopCompass)
}
