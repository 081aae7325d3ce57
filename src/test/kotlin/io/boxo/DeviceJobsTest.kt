/*
 * Tests bridge calls and WebView hooks that use device features: location with its permission
 * dialog and settings detour, the map screen, compass sensors, the QR scanner, NFC tags and the
 * page's file input. Most flows share one pattern. A bridge call or callback shows a tagged
 * permission or choice fragment, and click() presses a button in it. answer() then returns a
 * result to the activity started for result, and event() waits for the page event that follows.
 * Platform pieces Robolectric lacks are set up by hand: shadow sensors, a mock NFC tag and a
 * reflected WebView provider for file chooser results.
 */
package io.boxo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import io.boxo.data.models.toMiniappSettings
import io.boxo.ui.main.BoxoActivity
import io.boxo.ui.map.BoxoMapActivity
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor

/** Jobs 15, 16, 20, 23 and 27: location, compass, QR reader, NFC and the page's file input. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {

    /**
     * Assigned by open(); every test opens before using it.
     */
    private lateinit var activity: BoxoActivity

    @Before
    fun setUp() {
        // Per-test host setup; open() relies on it.
        BoxoTestHost.setUp()
    }

    private fun open() {
        activity = BoxoTestHost.openLoaded()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Waits until the fragment under tag has a view, since it is shown asynchronously. It then
     * clicks the view with id and runs whatever the click posted.
     */
    private fun click(tag: String, id: Int) {
        val fm = activity.supportFragmentManager
        BoxoTestHost.waitUntil { fm.findFragmentByTag(tag)?.view != null }
        fm.findFragmentByTag(tag)!!.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /** Waits for the page's next event of [type] and returns its data. */
    private fun event(type: String): JSONObject {
        // Unlike BridgeJobsTest's reply, this does not clear the last event first. A test
        // expecting the same type twice resets it itself, as the QR test does.
        BoxoTestHost.waitUntil { BoxoTestHost.lastEvent(activity)?.optString("type") == type }
        return BoxoTestHost.lastEvent(activity)!!.getJSONObject("data")
    }

    /**
     * Idles first so the pending startActivityForResult has happened. It then delivers resultCode
     * and data to the activity's result handling and returns the started intent for checks.
     */
    private fun answer(resultCode: Int, data: Intent?): Intent {
        idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        return started.intent
    }

    /**
     * Robolectric has no WebView renderer, whose statics parse a file chooser's result; this stands
     * in for it (the picked intent's data on RESULT_OK) while [block] runs.
     */
    private fun withRendererResultParsing(block: () -> Unit) {
        // Builds a dynamic proxy of an interface that routes every call by method name to answer,
        // passing an empty array when there are no arguments.
        fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T = type.cast(
            Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method.name, args ?: arrayOf()) }
        )
        // parseFileChooserResult yields a one-element array of the picked URI on RESULT_OK, and
        // null for any other result code or an intent without data.
        val statics = proxy(WebViewFactoryProvider.Statics::class.java) { name, args ->
            if (name == "parseFileChooserResult" && args[0] == Activity.RESULT_OK) (args[1] as Intent?)?.data?.let { arrayOf(it) } else null
        }
        // Replaces WebViewFactory's cached provider by reflection, so lookups of WebView statics
        // reach the proxy.
        val field = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        // Only getStatics answers; every other provider method returns null.
        field.set(null, proxy(WebViewFactoryProvider::class.java) { name, _ -> if (name == "getStatics") statics else null })
        try {
            block()
        } finally {
            // Reset to null afterwards so the proxy does not carry into later tests.
            field.set(null, null)
        }
    }

    @Test
    fun location_GetGeodata() {
        open()
        // Granted before the call, so OK on the SDK's own permission dialog can go on to read the
        // location below.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = activity.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The simulated GPS location the reply must report.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 42.87
            longitude = 74.59
        })
        BoxoTestHost.bridge(activity).AppBoxoWebAppGetGeodata("""{"request_id":"g1"}""")
        // The SDK first shows its own permission dialog under the tag dialog_permission.
        click("dialog_permission", R.id.ok)
        val data = event("AppBoxoWebAppGetGeodata")
        assertEquals("g1", data.getString("request_id"))
        assertTrue(data.getBoolean("available"))
        assertEquals(42.87, data.getDouble("lat"), 1e-9)
        // Longitude is sent under the key long.
        assertEquals(74.59, data.getDouble("long"), 1e-9)
    }

    @Test
    fun location_GetGeodata_skipAnswersUnavailable() {
        open()
        // A three-digit primary color, which the platform's parser refuses, leaves the dialog untinted.
        activity.viewModel.miniappSettings = JSONObject(activity.viewModel.miniappSettings.json)
            .apply { getJSONObject("colors").put("primary_color", "#abc") }.toString().toMiniappSettings()
        BoxoTestHost.bridge(activity).AppBoxoWebAppGetGeodata("""{"request_id":"g2"}""")
        click("dialog_permission", R.id.cancel_btn)
        // Skipping the permission dialog answers available false rather than leaving the request
        // open.
        assertFalse(event("AppBoxoWebAppGetGeodata").getBoolean("available"))
    }

    @Test
    fun location_GetGeodata_locationOffOffersSettingsThenCancelAnswersUnavailable() {
        open()
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Permission is granted but GPS is off, so after OK the SDK offers the location settings
        // in an AlertDialog.
        shadowOf(activity.getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        BoxoTestHost.bridge(activity).AppBoxoWebAppGetGeodata("""{"request_id":"g3"}""")
        click("dialog_permission", R.id.ok)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button starts the location settings screen for result, which here comes
        // back canceled.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, answer(Activity.RESULT_CANCELED, null).action)
        // Back from the settings with location still off: the dialog again, and Cancel answers.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Idles so the Cancel click's reply is posted before the wait.
        idle()
        assertFalse(event("AppBoxoWebAppGetGeodata").getBoolean("available"))
    }

    @Test
    fun location_ChooseLocationAndOpenLocation() {
        open()
        // ChooseLocation starts BoxoMapActivity for result; the latitude and longitude extras of
        // that result become the reply.
        BoxoTestHost.bridge(activity).AppBoxoWebAppChooseLocation("""{"request_id":"c1"}""")
        val chosen = Intent().putExtra("latitude", 1.5).putExtra("longitude", 2.5)
        assertEquals(BoxoMapActivity::class.java.name, answer(Activity.RESULT_OK, chosen).component?.className)
        val choice = event("AppBoxoWebAppChooseLocation")
        assertEquals("c1", choice.getString("request_id"))
        // Longitude 2.5 from the result extras reaches the page unchanged.
        assertEquals(2.5, choice.getDouble("longitude"), 0.0)

        // OpenLocation passes the point to the map in a location extra; a RESULT_OK with no data
        // still answers result true.
        BoxoTestHost.bridge(activity)
            .AppBoxoWebAppOpenLocation("""{"request_id":"o1","latitude":3.0,"longitude":4.0}""")
        val shown = answer(Activity.RESULT_OK, null)
        assertEquals(BoxoMapActivity::class.java.name, shown.component?.className)
        assertTrue(shown.hasExtra("location"))
        val result = event("AppBoxoWebAppOpenLocation")
        assertEquals("o1", result.getString("request_id"))
        assertTrue(result.getBoolean("result"))
    }

    @Test
    fun sensors_compass() {
        // The accelerometer and magnetic field sensors are registered before open, as the compass
        // reads both.
        val manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        open()
        BoxoTestHost.bridge(activity).AppBoxoWebAppStartCompass("""{"request_id":"k1"}""")
        // Start answers true here, where both sensors exist; the next test, with none, gets false.
        assertTrue(event("AppBoxoWebAppStartCompass").getBoolean("result"))
        // Lying flat with the magnetic north to the device's left: heading east, 90 degrees.
        fun send(type: Int, vararg values: Float) = shadowOf(manager).sendSensorEventToListeners(
            SensorEvent(manager.getDefaultSensor(type), SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, values)
        )
        // Gravity lies entirely along z, so the device is flat and face up.
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
        // The field points along minus x, with a part along minus z.
        send(Sensor.TYPE_MAGNETIC_FIELD, -30f, 0f, -40f)
        assertEquals(90, event("AppBoxoWebAppOnCompassChange").getInt("direction"))
    }

    @Test
    fun sensors_compassWithoutSensorsAnswersFalse() {
        // No sensors are added here, so the start is answered false.
        open()
        BoxoTestHost.bridge(activity).AppBoxoWebAppStartCompass("""{"request_id":"k2"}""")
        assertFalse(event("AppBoxoWebAppStartCompass").getBoolean("result"))
    }

    @Test
    fun qrCodeReader_OpenQRCodeReader() {
        open()
        // The QR reader takes an empty body and answers through its own Result and Failed events
        // rather than a request_id.
        BoxoTestHost.bridge(activity).AppBoxoWebAppOpenQRCodeReader("{}")
        click("dialog_permission", R.id.ok)
        // The scanner is the ZXing SCAN intent; its SCAN_RESULT extra becomes code_data.
        val scan = answer(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "boxo-code"))
        assertEquals("com.google.zxing.client.android.SCAN", scan.action)
        assertEquals("boxo-code", event("AppBoxoWebAppOpenQRCodeReaderResult").getString("code_data"))

        // A cancelled scan, then no scanner app at all: both answer the failure event.
        BoxoTestHost.bridge(activity).AppBoxoWebAppOpenQRCodeReader("{}")
        // No permission dialog this time: the grant from the first call still holds, so the scan
        // starts directly.
        answer(Activity.RESULT_CANCELED, null)
        event("AppBoxoWebAppOpenQRCodeReaderFailed")
        // Clears the last event, which is already a Failed one, so the next wait must see a fresh
        // Failed event.
        BoxoTestHost.webView(activity).evaluateJavascript("", null)
        // Makes starting an activity fail when no app resolves its intent, as on a device without
        // a scanner app.
        shadowOf(activity.application).checkActivities(true)
        BoxoTestHost.bridge(activity).AppBoxoWebAppOpenQRCodeReader("{}")
        idle()
        event("AppBoxoWebAppOpenQRCodeReaderFailed")
    }

    @Test
    fun nfc_tagRecordsReachThePage() {
        open()
        val message = NdefMessage(NdefRecord.createTextRecord("en", "hello"), NdefRecord.createUri("https://boxo.io"),
            NdefRecord.createMime("text/plain", "raw".toByteArray()))
        val extras = Bundle().apply {
            putParcelable("ndefmsg", message)
            putInt("ndefmaxlength", 128)
            putInt("ndefcardstate", 1)
            putInt("ndeftype", 2)
        }
        // A mock tag exposing only NDEF tech. Its extras are the ones the platform's Ndef class
        // reads the message, maximum size, card state and type from.
        activity.onTagDiscovered(Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.NDEF), arrayOf(extras), 0))
        val records = event("AppBoxoWebGetNfcRecords").getJSONArray("records")
        // Each record becomes one string: a text record gives its text, a URI record its URI and a
        // MIME record its payload as text.
        assertEquals(listOf("hello", "https://boxo.io", "raw"), List(records.length()) { records.getString(it) })
    }

    @Test
    fun fileChooser_pickedFileReachesTheCallback() {
        open()
        // Camera permission is granted so the camera choice starts the capture directly.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        var received: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = true
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val webView = BoxoTestHost.webView(activity)
        shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, ValueCallback { received = it }, params)
        // The SDK answers the file input with a sheet tagged dialog_file offering camera and file.
        click("dialog_file", R.id.camera)
        // The capture result carries no data; the callback gets the EXTRA_OUTPUT URI the SDK gave
        // the camera.
        val capture = answer(Activity.RESULT_OK, null)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        @Suppress("DEPRECATION")
        assertArrayEquals(arrayOf(capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)), received)

        // A file from the picker, then a sheet dismissed without a choice answers null.
        shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, ValueCallback { received = it }, params)
        click("dialog_file", R.id.file)
        val picked = Uri.parse("content://io.boxo.test/picked.png")
        // The picker's result is parsed through WebView statics, so the proxy provider must be
        // installed while the result is delivered.
        withRendererResultParsing {
            assertEquals(Intent.ACTION_GET_CONTENT, answer(Activity.RESULT_OK, Intent().setData(picked)).action)
        }
        assertArrayEquals(arrayOf(picked), received)
        shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, ValueCallback { received = it }, params)
        // Waits for the sheet's dialog to exist, then cancels it without a choice; the callback
        // must then receive null.
        BoxoTestHost.waitUntil { (activity.supportFragmentManager.findFragmentByTag("dialog_file") as? DialogFragment)?.dialog != null }
        (activity.supportFragmentManager.findFragmentByTag("dialog_file") as DialogFragment).requireDialog().cancel()
        idle()
        assertNull(received)
    }
}
