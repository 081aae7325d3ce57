/*
 * Shows a map that either displays a given location or lets the user pick a point by panning under
 * a fixed center marker. When the map is ready, the "location" intent extra picks the mode. With
 * the extra, a pin is placed and the result is OK with no data. Without it, the camera centers on
 * the device, and the choose button returns the camera target as latitude and longitude extras.
 * Finding the device position goes through the permission helper, then a GPS check, then the last
 * known fix or a one-shot update. Activity and permission results are forwarded to the helpers so
 * their retry callbacks run.
 */
package io.boxo.ui.map

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import io.boxo.R
import io.boxo.js.params.LocationParam
import io.boxo.utils.ActivityResultHelper
import io.boxo.utils.Permissions
import io.boxo.utils.UiConst
import io.boxo.utils.extensions.bindView
import io.boxo.utils.extensions.darkStatusBar
import io.boxo.utils.extensions.edgeToEdge
import io.boxo.utils.extensions.isDarkMode
import io.boxo.utils.extensions.lightStatusBar
import io.boxo.utils.extensions.setMiniappLocale
import io.boxo.utils.extensions.showDialog
import io.boxo.utils.extensions.hide
import io.boxo.utils.extensions.show
import io.boxo.utils.extensions.setMarginTop

/**
 * map stays null until onMapReady, so calls made earlier through map?. do nothing.
 */
class BoxoMapActivity : FragmentActivity(), OnMapReadyCallback {
    private val locationManager by lazy {
        getSystemService(Context.LOCATION_SERVICE) as
                LocationManager
    }
    private val fusedLocationClient by lazy {
        LocationServices.getFusedLocationProviderClient(
            this
        )
    }
    private val forResult by lazy {
        ActivityResultHelper(
            this
        )
    }
    private val permissions by lazy {
        Permissions(
            this
        )
    }

    private val backBtn by bindView<ImageButton>(R.id.back_btn)
    private val chooseBtn by bindView<Button>(R.id.choose_button)
    private val myLocationBtn by bindView<ImageButton>(R.id.my_location)
    private val currentMarker by bindView<ImageView>(R.id.current_pos)

    private var map: GoogleMap? = null
    private var locationCallback: LocationCallback? = null

    /**
     * Checks only the GPS provider, so a device with only network location on still gets the
     * location-disabled dialog.
     */
    private fun isLocationEnabled(): Boolean {
        return locationManager.isProviderEnabled(
            LocationManager.GPS_PROVIDER
        )
    }

    /**
     * The overlay marker and choose button are hidden, and a pin anchored at its bottom center
     * marks the point. The camera jumps there at the param's scale, or zoom 14 when scale is null.
     */
    private fun openLocation(location: LocationParam) {
        chooseBtn.hide()
        currentMarker.hide()

        val latLng = LatLng(location.latitude, location.longitude)
        map?.addMarker(
            MarkerOptions().icon(
                BitmapDescriptorFactory.fromResource(
                    R.drawable.boxo_map_marker
                )
            )
                .anchor(0.5f, 1f)
                .position(latLng)
        )
        map?.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                latLng,
                location.scale?.toFloat() ?: 14f
            )
        )
        setResult(RESULT_OK)
    }

    /**
     * The overlay marker stays at screen center while the map moves under it, so the camera target
     * is the picked point.
     */
    private fun chooseLocation() {
        chooseBtn.show()
        currentMarker.show()

        // Writes the coordinates into the activity's own launching intent and returns it. map is
        // non-null here because chooseLocation runs only from onMapReady.
        chooseBtn.setOnClickListener {
            intent.putExtra(
                "latitude",
                map!!.cameraPosition.target.latitude
            ).putExtra(
                "longitude",
                map!!.cameraPosition.target.longitude
            )

            this.setResult(RESULT_OK, intent)
            this.finish()
        }

        moveToMyLocation()
    }

    /**
     * Chooses one of four camera updates from the two flags. Zooming uses level 14, and newLatLng
     * keeps the current zoom; for example, zoom false with animation true glides to the point at
     * the present zoom.
     */
    private fun moveToLocation(
        location: Location,
        zoom: Boolean,
        animation: Boolean
    ) {
        val latLng = LatLng(
            location.latitude,
            location.longitude
        )

        if (animation) {
            if (zoom) {
                map?.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(latLng, 14f)
                )
            } else {
                map?.animateCamera(CameraUpdateFactory.newLatLng(latLng))
            }
        } else {
            if (zoom) {
                map?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(latLng, 14f)
                )
            } else {
                map?.moveCamera(CameraUpdateFactory.newLatLng(latLng))
            }
        }
    }

    /**
     * The defaults jump to zoom 14 with no animation, as used when entering pick mode and after
     * returning from settings.
     */
    private fun moveToMyLocation(
        zoom: Boolean = true,
        animation: Boolean = false
    ) {
        // The first lambda does the location work, the middle one is empty, and the trailing
        // lambda shows the permission-denied dialog.
        permissions.location({
            if (isLocationEnabled()) {
                // Shows the blue location dot but hides the map's own button, since myLocationBtn
                // gives that action.
                map?.isMyLocationEnabled = true
                map?.uiSettings?.isMyLocationButtonEnabled = false

                fusedLocationClient.lastLocation.addOnCompleteListener { task ->
                    if (task.result != null) {
                        moveToLocation(task.result, zoom, animation)
                    } else {
                        // No cached location yet: wait for the first fresh fix, replacing any
                        // earlier wait so repeated taps keep a single callback
                        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
                        // Requests updates every 5000 ms until a result carries a location. The
                        // callback then moves the camera and unregisters itself; keeping it in
                        // locationCallback lets onDestroy remove it if no fix arrives.
                        fusedLocationClient.requestLocationUpdates(
                            LocationRequest().setInterval(5000L),
                            object : LocationCallback() {
                                override fun onLocationResult(result: LocationResult) {
                                    result.lastLocation?.let {
                                        moveToLocation(it, zoom, animation)
                                        fusedLocationClient.removeLocationUpdates(
                                            this
                                        )
                                    }
                                }
                            }.also { locationCallback = it },
                            null
                        )
                    }
                }
            } else {
                // With GPS off, the dialog opens location settings and retries the whole flow with
                // default flags when that screen returns.
                showDialog(
                    message = getString(R.string.boxo_system_location_disabled_text),
                    positive = getString(R.string.boxo_open_location_settings_btn),
                    onPositiveClick = {
                        forResult.openLocationSettings {
                            moveToMyLocation()
                        }
                    }
                )
            }
        }, {}) {
            // On denial, the user is offered the app settings screen, and the flow retries on
            // return, which checks permission again.
            showDialog(
                message = getString(R.string.boxo_location_permission_denied_text),
                positive =
                getString(R.string.boxo_open_settings_btn),
                onPositiveClick = {
                    forResult.openSettings {
                        moveToMyLocation()
                    }
                }
            )
        }
    }

    override fun attachBaseContext(newBase: Context) {
        setMiniappLocale()
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.boxo_activity_map)
        edgeToEdge()
        if (isDarkMode()) darkStatusBar() else lightStatusBar()

        // Offsets the back button by the status bar height so it sits below the bar in the
        // edge-to-edge layout.
        backBtn.setMarginTop(UiConst.statusBarHeight)
        backBtn.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap) {
        this.map = map

        // The listener is attached only once the map exists; it animates to the device without
        // changing zoom.
        myLocationBtn.setOnClickListener {
            moveToMyLocation(false, true)
        }

        // A missing extra, or one that is not a LocationParam, becomes null through the safe cast.
        val location: LocationParam? =
            intent?.getSerializableExtra("location") as? LocationParam

        // let returns Unit after openLocation, so the elvis branch runs only when location is
        // null.
        location?.let {
            openLocation(it)
        } ?: chooseLocation()
    }

    override fun onDestroy() {
        // Stops any pending one-shot request so its callback cannot fire after the activity is
        // gone.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        super.onDestroy()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // The helper reports whether it consumed the result; only results it did not claim reach
        // the default handling.
        if (!forResult.onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )

        // Passes the grant outcome on to the helper that made the request.
        this.permissions.onRequestPermissionsResult(
            this,
            requestCode,
            permissions,
            grantResults
        )
    }
}
