/*
 * Parses a haptic style. A missing key or a name that does not match exactly throws instead of
 * defaulting.
 */
package io.boxo.js.params

import org.json.JSONObject

class HapticFeedback(
    val style: Style
) {
    enum class Style {
        light, medium, heavy
    }
}

internal fun JSONObject.toHapticFeedback(): HapticFeedback {
    val style = HapticFeedback.Style.valueOf(getString("style"))
    return HapticFeedback(style = style)
}
