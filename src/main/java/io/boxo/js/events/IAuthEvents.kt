/*
 * Declares the host callbacks for login and logout requests, each carrying a request id.
 */
package io.boxo.js.events

import io.boxo.data.models.ConsentScreenConfig

/**
 * The native auth target
 */
interface IAuthEvents {
    fun login(requestId: String, consentScreenConfig: ConsentScreenConfig)
    fun logout(requestId: String)
}
