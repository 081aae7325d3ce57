/*
 * Parses an action-button JSON payload. Each field stays null when its key is absent, so "not
 * sent" differs from a sent value.
 */
package io.boxo.js.params

import org.json.JSONObject

data class ActionButton(
    val isLight: Boolean?,
    val visible: Boolean?,
    val style: Style?,
) {
    enum class Style {
        default_, style_1, style_2, style_3, style_4, style_5
    }
}

internal fun JSONObject.toActionButton(): ActionButton {
    val isLight = if (has("isLight")) {
        optBoolean("isLight")
    } else null
    val visible = if (has("visible")) {
        optBoolean("visible")
    } else null
    val style = if (has("style")) {
        // An unknown style name makes valueOf throw, and that gives a null style instead of
        // failing the parse.
        runCatching {
            ActionButton.Style.valueOf(optString("style"))
        }.getOrNull()
    } else null
    return ActionButton(
        isLight = isLight,
        visible = visible,
        style = style,
    )
}
