/*
 * Requests the fine-location and camera runtime permissions and reports each outcome through one
 * of three callbacks: granted, denied, or denied for good. location() and camera() store their
 * callbacks in fields. If the permission is already held they call onAccess at once; otherwise
 * they start a system request tagged with a request code. The host activity must pass its
 * permission result to onRequestPermissionsResult, which uses the request code to pick the stored
 * callbacks. Each new call replaces the stored callbacks for that permission, so only the most
 * recent caller hears the result.
 */
package io.boxo.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

class Permissions(private val activity: Activity) {

    /**
     * Request codes that tell the two requests apart when results come back; results with any
     * other code are ignored.
     */
    private val PERMISSION_REQUEST_CAMERA = 1000
    private val PERMISSION_REQUEST_LOCATION = 1001

    /**
     * Null until location() is first called, so a result arriving earlier reaches no callback
     * through the safe call.
     */
    private var onLocationAccess: (() -> Unit)? = null
    private var onLocationDenied: (() -> Unit)? = null
    private var onLocationForeverDenied: (() -> Unit)? = null

    private var onCameraAccess: (() -> Unit)? = null
    private var onCameraDenied: (() -> Unit)? = null
    private var onCameraForeverDenied: (() -> Unit)? = null

    fun hasLocationPermission(): Boolean = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun hasCameraPermission(): Boolean = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun location(onAccess: () -> Unit, onDenied: () -> Unit, onForeverDenied: () -> Unit) {
        this.onLocationAccess = onAccess
        this.onLocationDenied = onDenied
        this.onLocationForeverDenied = onForeverDenied
        // When the permission is already granted, onAccess runs synchronously and no system dialog
        // appears.
        if (hasLocationPermission()) {
            onAccess()
        } else {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_LOCATION
            )
        }
    }

    /**
     * The request goes through the activity passed here, while the check still uses the activity
     * given to the constructor.
     */
    fun camera(activity: Activity, onAccess: () -> Unit, onDenied: () -> Unit, onForeverDenied: () -> Unit) {
        this.onCameraAccess = onAccess
        this.onCameraDenied = onDenied
        this.onCameraForeverDenied = onForeverDenied
        if (hasCameraPermission()) {
            onAccess()
        } else {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CAMERA
            )
        }
    }

    fun onRequestPermissionsResult(
        activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        when (requestCode) {
            // On Android, grantResults is empty when the request was interrupted, so the
            // isNotEmpty check sends that case down the denied path.
            PERMISSION_REQUEST_LOCATION -> {
                // Check if the only required permission has been granted
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onLocationAccess?.invoke()
                } else {
                    // Permission request was denied.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // No rationale after a denial is treated as a permanent denial, which is
                        // what the system reports once the user has chosen not to be asked again.
                        onLocationForeverDenied?.invoke()
                    } else {
                        // Permission request was denied.
                        onLocationDenied?.invoke()
                    }
                }
            }
            // Same decision as for location, using the camera callbacks and the camera
            // permission's rationale check.
            PERMISSION_REQUEST_CAMERA -> {
                // Check if the only required permission has been granted
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onCameraAccess?.invoke()
                } else {
                    // Permission request was denied.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                        onCameraForeverDenied?.invoke()
                    } else {
                        // Permission request was denied.
                        onCameraDenied?.invoke()
                    }
                }
            }
        }
    }
}
