@file:JvmName("HapticFeedbackKt")

package io.boxo.js.params

import org.json.JSONObject

internal fun JSONObject.toHapticFeedback(): HapticFeedback {
    // Throws on a missing or unrecognised style; there is no fallback value.
    val style = HapticFeedback.Style.valueOf(getString("style"))
    return HapticFeedback(style = style)
}
