package io.boxo.js.params

import java.io.Serializable

/**
 * Serializable, so every field must stay serializable.
 */
class LocationParam(
    val requestId: String,
    val latitude: Double,
    val longitude: Double,
    val scale: Double?,
) : Serializable
