/*
 * Declares three per-app grants (user data, location, camera), each with a check and a setter; the
 * location and camera setters grant unless told otherwise.
 */
package io.boxo.data.storage

/**
 * Per-miniapp consent and permission flags, keyed by app id.
 */
internal interface IBoxoPermissions {
    fun hasUserDataPermission(appId: String): Boolean
    fun allowUserDataPermission(appId: String, allow: Boolean)
    fun hasLocationPermission(appId: String): Boolean
    fun allowLocationPermission(appId: String, allow: Boolean = true)
    fun hasCameraPermission(appId: String): Boolean
    fun allowCameraPermission(appId: String, allow: Boolean = true)
}
