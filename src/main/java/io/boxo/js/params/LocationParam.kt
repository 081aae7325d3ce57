/*
 * Parses a location request from JSON. request_id, latitude and longitude are required and throw
 * when absent, while scale is null when missing or not readable as a double.
 */
package io.boxo.js.params

import java.io.Serializable
import org.json.JSONObject

class LocationParam(
    val requestId: String,
    val latitude: Double,
    val longitude: Double,
    val scale: Double?,
) : Serializable

internal fun JSONObject.toLocationParam(): LocationParam {
    val requestId = getString("request_id")
    val latitude = getDouble("latitude")
    val longitude = getDouble("longitude")
    val scale = runCatching { getDouble("scale") }.getOrNull()
    return LocationParam(
        requestId = requestId,
        latitude = latitude,
        longitude = longitude,
        scale = scale,
    )
}
