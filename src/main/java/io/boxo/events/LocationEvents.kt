/*
 * Answers a mini app's location requests by passing scripts built by jsFunctions to
 * evaluateJavascript. getGeolocation asks for in-app consent once per app, then
 * requestLocationPermission requests the runtime permission and checks that GPS is on. It then
 * reads a fix: the fused client's last location, else one fused update, or, if the fused path
 * throws, the platform manager's last GPS fix, else one GPS update. A denial or a dismissed dialog
 * answers with a null location. The requestId field is set before each flow and read by its
 * callbacks.
 */
package io.boxo.events

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import io.boxo.R
import io.boxo.data.models.LocationRequestConfig
import io.boxo.data.storage.IBoxoPermissions
import io.boxo.js.JSFunctions
import io.boxo.js.events.ILocationEvents
import io.boxo.js.params.LocationParam
import io.boxo.ui.dialog.BoxoPermissionDialog
import io.boxo.ui.dialog.Permission
import io.boxo.ui.main.BoxoActivity
import io.boxo.ui.main.BoxoViewModel
import io.boxo.utils.ActivityResultHelper
import io.boxo.utils.Permissions
import io.boxo.utils.extensions.showDialog

/**
 * Bridges location calls from the mini app to Android, and every result reaches the page as a
 * script string run through evaluateJavascript.
 */
internal class LocationEvents(
    private val activity: BoxoActivity,
    private val viewModel: BoxoViewModel,
    private val permissionsStorage: IBoxoPermissions,
    private val permissions: Permissions,
    private val jsFunctions: JSFunctions,
    private val forResult: ActivityResultHelper,
    private val evaluateJavascript: (js: String) -> Unit
) : ILocationEvents {

    /**
     * Both clients are created on first use, so no location service is touched until a request
     * arrives.
     */
    private val locationServices by lazy { activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    private val fusedClientService by lazy {
        LocationServices.getFusedLocationProviderClient(activity)
    }

    /**
     * Id of the latest getGeolocation call; callbacks read this field when they fire, not when
     * they were registered, so they answer whatever id was stored last.
     */
    private var requestId: String = ""

    /**
     * Only the GPS provider is checked, so a device with only network location on counts as
     * disabled and gets the settings dialog.
     */
    private fun isSystemLocationEnabled(): Boolean {
        return locationServices.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private fun requestLocationPermission() {
        // Consent is recorded in storage before the runtime prompt, so the next getGeolocation for
        // this appId skips the in-app dialog even if the system permission is then denied.
        permissionsStorage.allowLocationPermission(viewModel.appId)
        permissions.location(onAccess = {
            if (isSystemLocationEnabled()) {
                // The lint check is suppressed because this block runs only inside onAccess, after
                // the runtime permission was granted.
                @SuppressLint("MissingPermission")
                fusedClientService.lastLocation.addOnCompleteListener { task ->
                    runCatching {
                        // Reading task.result throws when the task failed, and runCatching turns
                        // that into the platform fallback below; a null result means there is no
                        // cached fix, so a fresh update is requested.
                        if (task.result != null) {
                            evaluateJavascript(
                                jsFunctions.sendGeolocation(
                                    requestId,
                                    task.result
                                )
                            )
                        } else {
                            // Asks for updates every 5000 ms, but only the first one is used.
                            fusedClientService.requestLocationUpdates(
                                LocationRequest().setInterval(5000),
                                object : LocationCallback() {
                                    override fun onLocationResult(
                                        result: LocationResult
                                    ) {
                                        evaluateJavascript(
                                            jsFunctions.sendGeolocation(
                                                requestId,
                                                result.lastLocation
                                            )
                                        )
                                        // Removing the callback after the first result makes this
                                        // a one-shot request, so this path answers the page once.
                                        fusedClientService.removeLocationUpdates(this)
                                    }
                                },
                                null
                            )
                        }
                    }.onFailure { _ ->
                        // Fall back to the platform location manager
                        @SuppressLint("MissingPermission")
                        val lastKnownLocation =
                            locationServices.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        // Same order as the fused path: the cached GPS fix first, and a live
                        // update only when there is none.
                        if (lastKnownLocation != null) {
                            evaluateJavascript(
                                jsFunctions.sendGeolocation(
                                    requestId,
                                    lastKnownLocation
                                )
                            )

                        } else {
                            // Requests GPS updates at most every 5000 ms and 1 meter apart; the
                            // listener removes itself on the first fix.
                            locationServices.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                5000,
                                1f,
                                object : LocationListener {
                                    override fun onLocationChanged(location: Location) {
                                        // Unregistered before sending, so an error while sending
                                        // (swallowed) cannot leave it answering later fixes.
                                        locationServices.removeUpdates(this)
                                        runCatching {
                                            evaluateJavascript(
                                                jsFunctions.sendGeolocation(
                                                    requestId,
                                                    location
                                                )
                                            )
                                        }
                                    }
                                })
                        }
                    }
                }
            } else {
                // The negative button (Cancel, back) answers null, while the positive button opens
                // system settings and then reruns the whole flow on return.
                activity.showDialog(
                    message = activity.getString(R.string.boxo_system_location_disabled_text),
                    positive = activity.getString(R.string.boxo_open_location_settings_btn),
                    onNegativeClick = {
                        evaluateJavascript(jsFunctions.sendGeolocation(requestId, null))
                    },
                    onPositiveClick = {
                        forResult.openLocationSettings {
                            // This also stores consent and requests the permission again; if GPS
                            // is still off the same dialog appears again, until the user cancels.
                            requestLocationPermission()
                        }
                    }
                )
            }
        }, onDenied = {
            evaluateJavascript(jsFunctions.sendGeolocation(requestId, null))
        }, onForeverDenied = {
            activity.showDialog(
                message = activity.getString(R.string.boxo_location_permission_denied_text),
                positive = activity.getString(R.string.boxo_open_settings_btn),
                onNegativeClick = {
                    evaluateJavascript(jsFunctions.sendGeolocation(requestId, null))
                },
                onPositiveClick = {
                    forResult.openSettings {
                        // Returning from app settings reruns the permission request, so a grant
                        // made there is picked up without a new call from the page.
                        requestLocationPermission()
                    }
                }
            )
        })
    }

    /**
     * Stores requestId first, since every callback below reads the field. Once consent is stored
     * for this appId the in-app dialog is skipped; otherwise OK starts the permission flow and
     * dismissing answers null.
     */
    override fun getGeolocation(requestId: String, config: LocationRequestConfig) {
        this.requestId = requestId
        if (permissionsStorage.hasLocationPermission(viewModel.appId)) {
            requestLocationPermission()
        } else {
            BoxoPermissionDialog(viewModel.miniappSettings, Permission.LOCATION, config)
                .setOnOkClickListener {
                    requestLocationPermission()
                }.setOnDismissClickListener {
                    evaluateJavascript(jsFunctions.sendGeolocation(this.requestId, null))
                }
                .show(activity.supportFragmentManager, "dialog_permission")
        }
    }

    /**
     * The chosen coordinates go back under the requestId passed here, not the shared field.
     */
    override fun chooseLocation(requestId: String) {
        forResult.openChooseLocation { latitude, longitude ->
            evaluateJavascript(jsFunctions.chooseLocation(requestId, latitude, longitude))
        }
    }

    /**
     * Reports whether the location could be opened, keyed by the requestId carried inside the
     * param.
     */
    override fun openLocation(location: LocationParam) {
        forResult.openOpenLocation(location) { success ->
            evaluateJavascript(jsFunctions.openLocationResult(location.requestId, success))
        }
    }
}
