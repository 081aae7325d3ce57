@file:JvmName("CustomEventKt")

package io.boxo.js.params

import io.boxo.utils.toMap
import org.json.JSONObject

internal fun JSONObject.toCustomEvent(): CustomEvent {
    // A missing or non-integer request_id becomes null, unlike type, which throws when absent.
    val requestId = runCatching {
        getInt("request_id")
    }.getOrNull()
    val type = getString("type")
    // A missing or malformed payload becomes an empty map rather than an error.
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
