package io.boxo.js.jsInterfaces

import android.os.Handler
import io.boxo.js.events.IVibrationEvents
import io.boxo.js.params.toHapticFeedback
import io.boxo.log.exceptions.InvalidJsonException
import io.boxo.sdk.Boxo
import org.json.JSONObject

/** vibration js interface class - parses vibration requests from js and posts them to the vibration events*/
class VibrationJsI
(private val appId: String, private val handler: Handler, private val events: IVibrationEvents)
{
    // A body that fails to parse is only logged against appId; no vibration is posted.
    fun appVibrate(body: String)
    {
        // Parsing runs on the calling thread; only the parsed feedback reaches the handler's
        // thread.
        runCatching { JSONObject(body).toHapticFeedback() }.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }.onSuccess { handler.post { events.vibrate(it) } }
    }
}
