/*
 * Drives the miniapp page's bridge from the host side under Robolectric. Each test opens a loaded
 * BoxoActivity through BoxoTestHost and calls a bridge method with the JSON body a page would
 * send. It then checks either the reply event the activity posts back to the WebView, or the
 * effect on a shadowed system service. reply() is the shared path for request/response calls: it
 * clears the last event, runs the call and polls until an event of the expected type appears.
 * setUp must run before open(), and bridge reads through activity, so it only works once open()
 * has assigned it.
 */
package io.boxo

import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.telephony.euicc.EuiccManager
import androidx.appcompat.app.AlertDialog
import io.boxo.sdk.Boxo
import io.boxo.sdk.Config
import io.boxo.ui.dialog.LoadingDialog
import io.boxo.ui.main.BoxoActivity
import org.json.JSONObject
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

/** Jobs 9-14, 16 (accelerometer, gyroscope), 19 and 22: the page's bridge calls and their replies. */
@RunWith(RobolectricTestRunner::class)
class BridgeJobsTest {

    /**
     * Assigned by open(); every test calls open() before touching bridge or reply().
     */
    private lateinit var activity: BoxoActivity
    /**
     * A getter rather than a stored value, so it always follows the activity the latest open()
     * assigned.
     */
    private val bridge get() = BoxoTestHost.bridge(activity)

    @Before
    fun setUp() {
        // Runs BoxoTestHost's per-test setup before any test opens a miniapp; open() relies on it.
        BoxoTestHost.setUp()
    }

    /**
     * prepare is handed to openLoaded, so a test can set page data or config on the Miniapp before
     * it opens.
     */
    private fun open(prepare: io.boxo.sdk.Miniapp.() -> Unit = {}) {
        activity = BoxoTestHost.openLoaded(prepare = prepare)
    }

    /**
     * Runs the tasks queued on the main looper, for calls whose effect is a posted UI or service
     * action rather than a reply event.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Clears the last reply, runs the page's call and waits for a reply of [type]; returns its data. */
    private fun reply(type: String, call: () -> Unit): JSONObject {
        // The empty script resets what lastEvent returns. Without it, a second call of the same
        // type, such as the storage test's repeated get(), would match the earlier reply at once.
        BoxoTestHost.webView(activity).evaluateJavascript("", null)
        call()
        BoxoTestHost.waitUntil { BoxoTestHost.lastEvent(activity)?.optString("type") == type }
        // Only the data object is returned; the wait has already checked the type.
        return BoxoTestHost.lastEvent(activity)!!.getJSONObject("data")
    }

    /**
     * Waits because the activity may start after the bridge call returns, then consumes it so the
     * next started() sees the following one.
     */
    private fun started(): Intent {
        BoxoTestHost.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun miniappInfo_GetMiniappSettingsAndGetInitData() {
        // Stored before open so GetInitData can return it for APP_ID.
        ServiceLocator.storage.saveMiniappToken(BoxoTestHost.APP_ID, "page-token")
        // appboxo_auth_token sits in the page data so the check below can confirm it is filtered
        // out of the init data, while user passes through.
        open { setData(mapOf("user" to "u1", "appboxo_auth_token" to "secret")) }
        val settings = reply("AppBoxoWebAppGetMiniappSettings") { bridge.AppBoxoWebAppGetMiniappSettings("""{"request_id":"s1"}""") }
        assertEquals("s1", settings.getString("request_id"))
        // The colors and the host name come from the settings the test backend serves for this
        // miniapp.
        assertEquals("#1E88E5", settings.getJSONObject("miniapp_settings").getJSONObject("colors").getString("primary_color"))
        assertEquals("Demo Host", settings.getJSONObject("miniapp_settings").getJSONObject("hostapp").getString("name"))

        val init = reply("AppBoxoWebAppGetInitData") { bridge.AppBoxoWebAppGetInitData("""{"request_id":"i1"}""") }
        assertEquals("page-token", init.getString("token"))
        assertEquals(BoxoTestHost.CLIENT_ID, init.getString("client_id"))
        assertEquals(BoxoTestHost.APP_ID, init.getString("app_id"))
        assertEquals("u1", init.getJSONObject("data").getString("user"))
        assertFalse(init.getJSONObject("data").has("appboxo_auth_token"))
    }

    @Test
    fun openAnotherMiniapp_OpenMiniApp() {
        open()
        // Any listed app other than the open one; the backend lists several, as HostAppJobsTest's
        // listing shows.
        val other = BoxoTestHost.backend.appIds.first { it != BoxoTestHost.APP_ID }
        // Every optional field is set so each one can be checked on the opened miniapp's config.
        bridge.AppBoxoWebAppOpenMiniApp(
            """{"app_id":"$other","data":{"n":1},"url_suffix":"/deals","save_state":false,"is_splash_enabled":false,
               "extra_params":{"ref":"page"},"theme":"dark",
               "colors":{"primary_color":"#111111","secondary_color":"#222222","tertiary_color":"#333333"}}"""
        )
        val intent = started()
        // Another miniapp opens as a new BoxoActivity, with its id carried in the boxo_app_id
        // extra.
        assertEquals(BoxoActivity::class.java.name, intent.component?.className)
        assertEquals(other, intent.getStringExtra("boxo_app_id"))
        // Boxo.getMiniapp(other) holds the data and config parsed from the body; the JSON number 1
        // arrives as an Int in the data map.
        val miniapp = Boxo.getMiniapp(other)
        val config = miniapp.config!!
        assertEquals(mapOf("n" to 1), miniapp.data)
        assertEquals("/deals", config.urlSuffix)
        assertEquals(mapOf("ref" to "page"), config.extraParams)
        assertEquals(Config.Theme.DARK, config.theme)
        assertEquals("#111111", config.colors?.primaryColor)
        assertFalse(config.isSplashEnabled)
        assertFalse(config.saveState)
    }

    @Test
    fun storage_SetGetKeysRemoveClear() {
        open()
        // Both helpers run reply each time, so every read fetches fresh state rather than reusing
        // an earlier event.
        fun get(): JSONObject = reply("AppBoxoWebAppStorageGet") { bridge.AppBoxoWebAppStorageGet("""{"request_id":"g","keys":["a","b"]}""") }.getJSONObject("result")
        fun keys(offset: Int = 0) = reply("AppBoxoWebAppStorageGetKeys") { bridge.AppBoxoWebAppStorageGetKeys("""{"request_id":"k","count":10,"offset":$offset}""") }.getJSONArray("keys")
        val set = reply("AppBoxoWebAppStorageSet") { bridge.AppBoxoWebAppStorageSet("""{"request_id":"s","key":"a","value":"x"}""") }
        assertTrue(set.getBoolean("result"))
        // A numeric value is kept as a number and reads back with getInt.
        reply("AppBoxoWebAppStorageSet") { bridge.AppBoxoWebAppStorageSet("""{"request_id":"s","key":"b","value":5}""") }
        assertEquals("x", get().getString("a"))
        assertEquals(5, get().getInt("b"))
        assertEquals(setOf("a", "b"), keys().let { k -> List(k.length()) { k.getString(it) }.toSet() })
        // With two keys and count 10, offset 1 skips one key and leaves exactly one.
        assertEquals(1, keys(offset = 1).length())

        // Remove and Clear reply under the AppBoxoWebAppStorageSet type, echoing their own
        // request_id.
        assertEquals("r", reply("AppBoxoWebAppStorageSet") { bridge.AppBoxoWebAppStorageRemove("""{"request_id":"r","key":"a"}""") }.getString("request_id"))
        assertFalse(get().has("a"))
        assertEquals("c", reply("AppBoxoWebAppStorageSet") { bridge.AppBoxoWebAppStorageClear("""{"request_id":"c"}""") }.getString("request_id"))
        // After Clear no key is left, so even offset 0 returns an empty array.
        assertEquals(0, keys().length())
    }

    @Test
    fun clipboard_SetClipboardThenGetClipboard() {
        open()
        val set = reply("AppBoxoWebAppSetClipboard") { bridge.AppBoxoWebAppSetClipboard("""{"request_id":"c1","data":"copied"}""") }
        assertTrue(set.getBoolean("result"))
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // The copied text is read straight from the system ClipboardManager, independent of the
        // bridge.
        assertEquals("copied", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("copied", reply("AppBoxoWebAppGetClipboard") { bridge.AppBoxoWebAppGetClipboard("""{"request_id":"c2"}""") }.getString("data"))
        clipboard.clearPrimaryClip()
        // An empty clipboard answers with an empty string instead of failing or leaving data out.
        assertEquals("", reply("AppBoxoWebAppGetClipboard") { bridge.AppBoxoWebAppGetClipboard("""{"request_id":"c3"}""") }.getString("data"))
    }

    @Test
    fun vibrate_Vibrate() {
        open()
        // Vibrate sends no reply, so its effect is checked on the shadowed Vibrator after idling
        // the looper.
        bridge.AppBoxoWebAppVibrate("""{"style":"heavy"}""")
        idle()
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        // The heavy style is expected to produce a 50 ms vibration.
        assertEquals(50L, vibrator.milliseconds)
    }

    @Test
    fun system_GetSystemInfoAndDownloadFile() {
        open()
        val info = reply("AppBoxoWebAppGetSystemInfo") { bridge.AppBoxoWebAppGetSystemInfo("""{"request_id":"si"}""") }
        assertEquals("si", info.getString("request_id"))
        assertEquals("Android", info.getString("platform"))
        // Height at least width holds for the portrait screen the test runs in.
        assertTrue(info.getInt("screenHeight") >= info.getInt("screenWidth"))

        val url = BoxoTestHost.backend.baseUrl + "/logos/demo-shop.png"
        // DownloadFile has no reply; the queued request is inspected on the shadowed
        // DownloadManager instead.
        bridge.AppBoxoWebAppDownloadFile("""{"url":"$url","file_name":"logo.png"}""")
        idle()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        // file_name sets the last path segment of the download destination.
        assertEquals("logo.png", request.destination.lastPathSegment)
    }

    @Test
    fun system_ShareTextDataUrlAndRemoteFile() {
        open()
        // Every share must open a chooser; the intent wrapped inside it is what the page's body
        // produced.
        fun shared(body: String): Intent {
            bridge.AppBoxoWebAppShare(body)
            val chooser = started()
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        }
        // Shared files are exposed through the io.boxo.boxo.provider authority. In this test they
        // resolve under the activity's cache directory by the URI's path.
        fun bytes(intent: Intent): ByteArray {
            @Suppress("DEPRECATION")
            val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("io.boxo.boxo.provider", uri.authority)
            return java.io.File(activity.cacheDir, uri.path!!).readBytes()
        }
        val text = shared("""{"text":"look"}""")
        assertEquals("look", text.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("text/plain", text.type)

        // A data URL is decoded and written to a shared file; its bytes must equal the asserted
        // text.
        assertEquals("hello", String(bytes(shared("""{"text":"t","url":"data:image/png;base64,aGVsbG8="}"""))))

        val url = BoxoTestHost.backend.baseUrl + "/logos/demo-shop.png"
        // A remote URL is fetched and shared as a file. The intent carries image/png, and its
        // bytes must match stubs/logo.png, the file the backend serves for this path.
        val remote = shared("""{"text":"logo","url":"$url","file_name":"shop.png"}""")
        assertEquals("image/png", remote.type)
        assertEquals(java.io.File("stubs/logo.png").readBytes().toList(), bytes(remote).toList())
    }

    @Test
    fun system_EsimInstall() {
        // The eUICC is marked enabled before the miniapp opens.
        val euicc = RuntimeEnvironment.getApplication().getSystemService(EuiccManager::class.java)
        shadowOf(euicc).setIsEnabled(true)
        open()
        // ${'$'} inserts a literal dollar sign, because a bare $ in a Kotlin raw string starts a
        // template.
        bridge.AppBoxoWebAppEsimInstall("""{"activation_code":"LPA:1${'$'}smdp.example${'$'}CODE"}""")
        val intent = started()
        // The activation code is passed unchanged as the view intent's data, addressed to the
        // eUICC package.
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.google.android.euicc", intent.`package`)
        assertEquals("LPA:1${'$'}smdp.example${'$'}CODE", intent.dataString)
    }

    @Test
    fun sensors_AccelerometerAndGyroscope() {
        // Sensors are registered on the shadow SensorManager before open so getDefaultSensor can
        // find them.
        val manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        open()
        // Both sensors run the same start, change and stop cycle; only the bridge methods and
        // event names differ.
        for ((name, type) in listOf("Accelerometer" to Sensor.TYPE_ACCELEROMETER, "Gyroscope" to Sensor.TYPE_GYROSCOPE)) {
            val start = reply("AppBoxoWebAppStart$name") {
                if (type == Sensor.TYPE_GYROSCOPE) bridge.AppBoxoWebAppStartGyroscope("""{"request_id":"on","interval":20}""")
                else bridge.AppBoxoWebAppStartAccelerometer("""{"request_id":"on","interval":20}""")
            }
            assertTrue(start.getBoolean("result"))
            val change = reply("AppBoxoWebAppOn${name}Change") {
                // A synthetic event with values 1, 2 and 3 is pushed to every registered listener;
                // the page event must carry the third as z.
                shadowOf(manager).sendSensorEventToListeners(SensorEvent(manager.getDefaultSensor(type), SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, floatArrayOf(1f, 2f, 3f)))
            }
            assertEquals(3.0, change.getDouble("z"), 0.0)
            val stop = reply("AppBoxoWebAppStop$name") {
                if (type == Sensor.TYPE_GYROSCOPE) bridge.AppBoxoWebAppStopGyroscope("""{"request_id":"off"}""")
                else bridge.AppBoxoWebAppStopAccelerometer("""{"request_id":"off"}""")
            }
            assertEquals("off", stop.getString("request_id"))
        }
        // Stopping both must unregister every listener the starts registered.
        assertTrue(shadowOf(manager).listeners.isEmpty())
    }

    @Test
    fun dialogs_LoadingIndicatorActionSheetAndAlert() {
        open()
        bridge.AppBoxoWebAppLoadingIndicator("""{"show":true}""")
        idle()
        // The indicator is a LoadingDialog, and hiding it must dismiss that same instance.
        val loading = ShadowDialog.getLatestDialog() as LoadingDialog
        assertTrue(loading.isShowing)
        bridge.AppBoxoWebAppLoadingIndicator("""{"show":false}""")
        idle()
        assertFalse(loading.isShowing)

        // Position 1 is the second list item, so the reply carries its id 2, not its position.
        val item = reply("AppBoxoWebAppActionSheetItemClick") {
            bridge.AppBoxoWebAppShowActionSheet("""{"header":"Pick","list":[{"id":1,"text":"One"},{"id":2,"text":"Two"},{"id":9,"text":"Cancel","role":"cancel"}]}""")
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        }
        assertEquals(2, item.getInt("id"))

        // The click happens inside the reply call, so the event it triggers is awaited after the
        // last event was cleared.
        val alert = reply("AppBoxoWebAppShowAlert") {
            bridge.AppBoxoWebAppShowAlert("""{"request_id":"a1","header":"Sure?","buttons":[{"id":5,"text":"No"},{"id":6,"text":"Yes"}]}""")
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        assertEquals("a1", alert.getString("request_id"))
        // With two buttons, the positive one answers with the second button's id, 6.
        assertEquals(6, alert.getInt("id"))
    }

    @Test
    fun transactionTracking_Track() {
        open()
        // payload is a JSON string inside the body. The backend's recorded event holds it as an
        // object, so the order is read through getJSONObject.
        val body = """{"request_id":"t1","payload":"{\"order\":\"o-1\",\"amount\":3}"}"""
        assertTrue(reply("AppBoxoWebAppTrack") { bridge.AppBoxoWebAppTrack(body) }.getBoolean("result"))
        val event = BoxoTestHost.backend.events.last()
        assertEquals("transaction", event.getString("action"))
        assertEquals("o-1", event.getJSONObject("payload").getString("order"))

        // The stand-in refuses whatever reaches it under an unknown path.
        val host = System.getProperty("boxo.host")
        // Appending /refused sends the Track request to a path the backend refuses. It must come
        // back as result false with error_type client_error.
        System.setProperty("boxo.host", "$host/refused")
        try {
            val refused = reply("AppBoxoWebAppTrack") { bridge.AppBoxoWebAppTrack(body) }
            assertFalse(refused.getBoolean("result"))
            assertEquals("client_error", refused.getString("error_type"))
        } finally {
            // Restored in finally so later tests keep the working host even when an assertion
            // fails.
            System.setProperty("boxo.host", host)
        }
    }

    @Test
    fun bridges_bodyWithoutRequestIdSendsNoReply() {
        open()
        // The calls cover plain replies, a started activity (ChooseLocation) and a dialog
        // (ShowAlert).
        val calls = listOf<(String) -> Unit>(
            bridge::AppBoxoWebAppGetInitData, bridge::AppBoxoWebAppStorageClear, bridge::AppBoxoWebAppGetClipboard,
            bridge::AppBoxoWebAppGetSystemInfo, bridge::AppBoxoWebAppStopAccelerometer, bridge::AppBoxoWebAppTrack,
            bridge::AppBoxoWebAppChooseLocation, bridge::AppBoxoWebAppShowAlert,
        )
        for (call in calls) {
            BoxoTestHost.webView(activity).evaluateJavascript("", null)
            // The body carries payload and buttons but no request_id, and must produce no reply.
            call("""{"payload":"{}","buttons":[]}""")
            idle()
            // The reset before each call means any non-null lastEvent would belong to this call
            // alone.
            assertNull(BoxoTestHost.lastEvent(activity))
        }
        // No call may start an activity or show a dialog either.
        assertNull(shadowOf(activity).peekNextStartedActivity())
        assertNull(ShadowDialog.getLatestDialog())
    }
}
