/*
 * Two permission kinds: camera and location.
 */
package io.boxo.ui.dialog

enum class Permission {
    CAMERA,
    LOCATION
}
