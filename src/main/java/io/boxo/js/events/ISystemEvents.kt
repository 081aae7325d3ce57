package io.boxo.js.events

/**
 * The native system target
 */
interface ISystemEvents {
    /**
     * Get system or user device info
     */
    fun getSystemInfo(requestId: String)

    /**
     * Downloads the given file
     */
    fun downloadFile(url: String, filename: String)

    /**
     * Share data
     */
    fun share(text: String, url: String, filename: String)

    /**
     * Install ESim
     */
    fun installESim(activationCode: String)
}
