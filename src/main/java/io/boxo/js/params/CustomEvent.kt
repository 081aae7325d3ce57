/*
 * Converts custom events between JSON and CustomEvent in both directions, using the request_id,
 * type, error_type and payload keys.
 */
package io.boxo.js.params

import io.boxo.utils.toMap
import org.json.JSONObject

class CustomEvent(
    var requestId: Int?,
    var type: String,
    var errorType: String?,
    var payload: Map<String, Any>,
) {
    /**
     * Optional keys are written only when non-null, while type and payload are always written, an
     * empty payload as {}.
     */
    internal fun toJson(): String {
        return JSONObject().apply {
            requestId?.let {
                put("request_id", it)
            }
            errorType?.let {
                put("error_type", it)
            }
            put("type", type)
            put("payload", JSONObject(payload))
        }.toString()
    }
}

internal fun JSONObject.toCustomEvent(): CustomEvent {
    val requestId = runCatching {
        getInt("request_id")
    }.getOrNull()
    // type is the only required key; without it getString throws and no event is built.
    val type = getString("type")
    val payload = runCatching {
        getJSONObject("payload").toMap()
    }.getOrDefault(emptyMap())
    val errorType = runCatching {
        getString("error_type")
    }.getOrNull()
    return CustomEvent(
        requestId = requestId,
        type = type,
        errorType = errorType,
        payload = payload,
    )
}
