/*
 * Light or dark theme choice for the action button.
 */
package io.boxo.data.models

enum class ActionButtonTheme {
    LIGHT,
    DARK
}
