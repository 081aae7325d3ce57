package io.boxo.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import io.boxo.js.params.LocationParam
import io.boxo.ui.gallery.GalleryActivity
import io.boxo.ui.map.BoxoMapActivity
import io.boxo.utils.extensions.openSettings

/**
 * Starts screens for a result and hands each result to the callback of its request; the host
 * activity must forward its onActivityResult here.
 */
class ActivityResultHelper(private val activity: Activity) {

    private val callbacks = mutableMapOf<Int, (resultCode: Int, data: Intent?) -> Unit>()
    /**
     * Codes start at 2000 and only grow, so each pending request has its own code.
     */
    private var nextRequestCode = 2000

    private fun register(callback: (resultCode: Int, data: Intent?) -> Unit): Int {
        val requestCode = nextRequestCode++
        callbacks[requestCode] = callback
        return requestCode
    }

    private fun start(intent: Intent, callback: (resultCode: Int, data: Intent?) -> Unit) {
        activity.startActivityForResult(intent, register(callback))
    }

    /**
     * True when the result belonged to one of this helper's requests.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Removing the callback means it runs at most once. Unknown codes return false so the host
        // can handle them.
        val callback = callbacks.remove(requestCode) ?: return false
        callback(resultCode, data)
        return true
    }

    fun openLocationSettings(callback: () -> Unit) {
        // The result is ignored, so the callback runs however the settings screen is left.
        start(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) { _, _ -> callback() }
    }

    fun openSettings(callback: () -> Unit) {
        // openSettings starts the screen itself, so only the code is registered here.
        activity.openSettings(register { _, _ -> callback() })
    }

    /**
     * Answers only when a point was chosen; leaving the map without choosing gives no callback.
     */
    fun openChooseLocation(callback: (latitude: Double, longitude: Double) -> Unit) {
        start(Intent(activity, BoxoMapActivity::class.java)) { resultCode, data ->
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("latitude")) {
                callback(data.getDoubleExtra("latitude", 0.0), data.getDoubleExtra("longitude", 0.0))
            }
        }
    }

    fun openOpenLocation(location: LocationParam, callback: (success: Boolean) -> Unit) {
        val intent = Intent(activity, BoxoMapActivity::class.java).putExtra("location", location)
        // Any result other than RESULT_OK, including leaving with back, reports false.
        start(intent) { resultCode, _ -> callback(resultCode == Activity.RESULT_OK) }
    }

    fun openImageGallery(images: List<String>, callback: (success: Boolean) -> Unit) {
        val intent = Intent(activity, GalleryActivity::class.java)
            .putStringArrayListExtra("images", ArrayList(images))
        start(intent) { resultCode, _ -> callback(resultCode == Activity.RESULT_OK) }
    }

    /**
     * No scanner ships with the SDK: a QR scanner app is asked through the common SCAN intent.
     * The code is null when no app answers or the scan is cancelled.
     */
    fun openQrCodeReader(callback: (code: String?) -> Unit) {
        val intent = Intent(SCAN_ACTION).putExtra("SCAN_MODE", "QR_CODE_MODE")
        val requestCode = register { resultCode, data ->
            callback(if (resultCode == Activity.RESULT_OK) data?.getStringExtra(SCAN_RESULT) else null)
        }
        // register runs first so the code exists before the scanner can answer.
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            // With no scanner installed, the callback is dropped so it can't fire later, and the
            // answer is null at once.
            callbacks.remove(requestCode)
            callback(null)
        }
    }

    private companion object {
        const val SCAN_ACTION = "com.google.zxing.client.android.SCAN"
        const val SCAN_RESULT = "SCAN_RESULT"
    }
}
