package io.boxo.data.models

class MiniappSettings(
    val status: Status,
    val brandingEnabled: Boolean,
    val disableUrlWhitelisting: Boolean,
    val whiteListedUrls: List<String>,
    private val webviewFrameSize: Int,
    val orientation: Int,
    val whiteLabel: Boolean,
    val actionButtonPosition: ActionButtonPosition,
    val actionButtonsTheme: ActionButtonTheme,
    val statusBarBackground: String,
    val colors: Colors,
    val isConsented : Boolean,
    val miniappInfo: MiniappInfo,
    val hostappInfo: HostappInfo,
    val script: String,
    val json: String
) {
    /**
     * Only a frame size of 1 counts as fullscreen; every other value does not.
     */
    val isFullscreen: Boolean
        get() = webviewFrameSize == 1
}
