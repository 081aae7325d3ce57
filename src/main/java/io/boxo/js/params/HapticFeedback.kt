package io.boxo.js.params

class HapticFeedback(
    val style: Style
) {
    /**
     * Constant names must match the incoming "style" strings exactly.
     */
    enum class Style {
        light, medium, heavy
    }
}
