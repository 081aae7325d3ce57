package io.boxo.js.params

data class ActionButton(
    val isLight: Boolean?,
    val visible: Boolean?,
    val style: Style?,
) {
    /**
     * Constant names must match the incoming "style" strings exactly, since parsing uses valueOf.
     */
    enum class Style {
        default_, style_1, style_2, style_3, style_4, style_5
    }
}
