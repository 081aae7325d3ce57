/*
 * Two placement modes for an action button: fixed or floating.
 */
package io.boxo.data.models

enum class ActionButtonPosition {
    FIXED,
    FLOATING,
}
