/*
 * Declares location callbacks; geolocation and choose-location requests carry a request id, while
 * openLocation takes only the location.
 */
package io.boxo.js.events

import io.boxo.data.models.LocationRequestConfig
import io.boxo.js.params.LocationParam

/**
 * The native location target
 */
interface ILocationEvents {
    fun getGeolocation(requestId: String, config: LocationRequestConfig)
    fun openLocation(location: LocationParam)
    fun chooseLocation(requestId: String)
}
