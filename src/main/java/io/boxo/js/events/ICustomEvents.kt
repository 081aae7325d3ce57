package io.boxo.js.events

import io.boxo.js.params.CustomEvent

/**
 * The native custom events target
 */
interface ICustomEvents {
    /**
     * Receives an already parsed event; malformed bodies never reach this method.
     */
    fun customEvent(customEvent: CustomEvent)
}
