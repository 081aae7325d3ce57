/*
 * Receives a list of miniapps on success, or the exception on failure.
 */
package io.boxo.sdk

import io.boxo.data.models.MiniappData

interface MiniappListCallback {
    fun onSuccess(miniapps: List<MiniappData>)
    fun onFailure(e: Exception)
}
