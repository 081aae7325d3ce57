package io.boxo.js.events

/**
 * The native clipboard target
 */
interface IClipboardEvents {
    /**
     * Called on the handler's thread after the bridge has parsed both fields.
     */
    fun setClipboard(requestId: String, data: String)
    fun getClipboard(requestId: String)
}
