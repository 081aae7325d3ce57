@file:JvmName("ActionButtonKt")

package io.boxo.js.params

import org.json.JSONObject

internal fun JSONObject.toActionButton(): ActionButton {
    // A missing key gives null, while a present non-boolean value reads as false through
    // optBoolean.
    val isLight = if (has("isLight")) {
        optBoolean("isLight")
    } else null
    val visible = if (has("visible")) {
        optBoolean("visible")
    } else null
    // An unknown or misspelled style name yields null instead of throwing.
    val style = if (has("style")) {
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
