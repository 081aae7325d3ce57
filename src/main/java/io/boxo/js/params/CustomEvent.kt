package io.boxo.js.params

import org.json.JSONObject

class CustomEvent(
    var requestId: Int?,
    var type: String,
    var errorType: String?,
    var payload: Map<String, Any>,
) {
    /**
     * Null requestId and errorType are left out of the JSON entirely instead of written as null.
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
