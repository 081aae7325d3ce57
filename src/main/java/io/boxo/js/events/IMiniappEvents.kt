/*
 * Declares miniapp callbacks; only the settings and initial-data requests carry a request id.
 */
package io.boxo.js.events

import org.json.JSONObject

/**
 * The native miniapp target
 */
interface IMiniappEvents {
    fun getMiniappSettings(requestId: String)
    fun getInitialData(requestId: String)
    fun closeMiniapp()
    fun openNewMiniapp(appId: String, json: JSONObject)
}
