package io.boxo.data.models

/**
 * Holds per-theme splash screen background colors.
 *
 * All values are nullable.
 *  - light: background color for light theme
 *  - dark:  background color for dark theme
 */
data class SplashBackgroundColors(
    val light: Int?,
    val dark: Int?
)
