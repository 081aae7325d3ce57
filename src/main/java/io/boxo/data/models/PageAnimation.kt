/*
 * Enumerates four slide directions and one fade-in animation choice.
 */
package io.boxo.data.models

enum class PageAnimation {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT,
    BOTTOM_TO_TOP,
    TOP_TO_BOTTOM,
    FADE_IN
}
