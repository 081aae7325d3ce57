/*
 * Exercises the more menu of BoxoActivity and the About and Settings screens it opens. menuItem
 * clicks the more button in the action bar, waits for the context_menu dialog and clicks one of
 * its items. The tests then observe the effect through backend requests, started intents, or
 * stored permissions and tokens. Screens started from the menu are built with Robolectric from the
 * captured intent, and the settings result is passed back to the main activity with receiveResult.
 */
package io.boxo

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import io.boxo.BoxoTestHost.APP_ID
import io.boxo.BoxoTestHost.backend
import io.boxo.BoxoTestHost.waitUntil
import io.boxo.sdk.Boxo
import io.boxo.ui.about.MiniappAboutActivity
import io.boxo.ui.main.BoxoActivity
import io.boxo.ui.settings.MiniappSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 24 to 26: the "more" menu (ContextMenuDialog) and the About and Settings screens. */
@RunWith(RobolectricTestRunner::class)
class MoreMenuJobsTest {
    @Before
    fun setUp() {
        BoxoTestHost.setUp()
    }

    /**
     * Counts settings fetches for the test app at the backend, taken as evidence that the miniapp
     * was loaded again.
     */
    private fun settingsRequests() = backend.requests.count { it.path.endsWith("/$APP_ID/settings/") }

    private fun menuItem(activity: BoxoActivity, id: Int) {
        activity.findViewById<View>(R.id.action_buttons).findViewById<View>(R.id.more_button).performClick()
        // The menu dialog appears after a delay, so the item is clicked only once its view exists.
        waitUntil { (activity.supportFragmentManager.findFragmentByTag("context_menu") as DialogFragment?)?.view != null }
        (activity.supportFragmentManager.findFragmentByTag("context_menu") as DialogFragment).requireView()
            .findViewById<View>(id).performClick()
    }

    @Test
    fun job24_reloadAndClearCache() {
        val activity = BoxoTestHost.openLoaded()
        val requests = settingsRequests()
        menuItem(activity, R.id.reload_miniapp)
        // Reload fetches settings once more.
        waitUntil { settingsRequests() == requests + 1 }

        val webView = BoxoTestHost.webView(activity)
        menuItem(activity, R.id.clear_cache)
        waitUntil { settingsRequests() == requests + 2 }
        // Clear cache also reloads, adding one more settings fetch, and clears the WebView's
        // cache.
        assertTrue(shadowOf(webView).wasClearCacheCalled())
    }

    @Test
    fun job25_aboutShowsTheStoredMiniappName() {
        val activity = BoxoTestHost.openLoaded()
        menuItem(activity, R.id.about_miniapp)
        // About is started with no result expected, so it is read from the application's queue.
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(MiniappAboutActivity::class.java.name, intent.component!!.className)
        val about = Robolectric.buildActivity(MiniappAboutActivity::class.java, intent).setup().get()
        // The name shown, Demo Shop, is the one the test data holds for this app.
        assertEquals("Demo Shop", about.findViewById<TextView>(R.id.miniapp_name_text).text.toString())
    }

    @Test
    fun job26_settingsStorePermissionsAndRevokeConsent() {
        val activity = BoxoTestHost.openLoaded()
        // A valid auth code leaves one consent at the backend and a stored token before the
        // settings screen is opened.
        Boxo.getMiniapp(APP_ID).setAuthCode(backend.validAuthCode)
        waitUntil { ServiceLocator.storage.getMiniappToken(APP_ID) != null }
        assertEquals(1, backend.consents.size)

        menuItem(activity, R.id.settings)
        // Settings is started for a result, which the main activity must receive in order to react
        // to a revoke.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MiniappSettingsActivity::class.java.name, started.intent.component!!.className)
        val settings = Robolectric.buildActivity(MiniappSettingsActivity::class.java, started.intent).setup().get()
        val userInfo = settings.findViewById<SwitchCompat>(R.id.user_info_switch)
        // The user info switch is checked and enabled only after the screen has loaded the consent
        // state.
        waitUntil { userInfo.isChecked && userInfo.isEnabled }

        settings.findViewById<SwitchCompat>(R.id.location_switch).performClick()
        settings.findViewById<SwitchCompat>(R.id.camera_switch).performClick()
        assertTrue(ServiceLocator.permissions.hasLocationPermission(APP_ID))
        assertTrue(ServiceLocator.permissions.hasCameraPermission(APP_ID))

        // Turning user info off revokes consent at the backend, drops the user data permission,
        // disables the switch and sets RESULT_OK.
        userInfo.performClick()
        waitUntil { backend.consents.isEmpty() && !userInfo.isEnabled }
        assertFalse(ServiceLocator.permissions.hasUserDataPermission(APP_ID))
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)

        val requests = settingsRequests()
        // Delivering that result clears the stored token and makes the miniapp fetch its settings
        // again.
        shadowOf(activity).receiveResult(started.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        assertNull(ServiceLocator.storage.getMiniappToken(APP_ID))
        waitUntil { settingsRequests() > requests }
    }
}
