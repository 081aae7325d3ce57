/*
 * Checks two-way traffic between host code and the miniapp page: custom events, payments and
 * login. Each test opens a loaded BoxoActivity with listeners set in the openLoaded block, sends
 * page calls straight into the JS bridge as JSON strings, and waits for the host listener or the
 * page to see the result. Replies to the page are read with lastEvent and filtered by type through
 * pageEvent, and consent and error dialogs are driven by clicking their buttons through click.
 */
package io.boxo

import android.view.View
import androidx.fragment.app.DialogFragment
import io.boxo.BoxoTestHost.APP_ID
import io.boxo.BoxoTestHost.bridge
import io.boxo.BoxoTestHost.lastEvent
import io.boxo.BoxoTestHost.waitUntil
import io.boxo.js.params.CustomEvent
import io.boxo.js.params.PaymentData
import io.boxo.sdk.Boxo
import io.boxo.ui.main.BoxoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 6 to 8: custom events, payments and login between the host app, BoxoActivity and the page. */
@RunWith(RobolectricTestRunner::class)
class MiniappHostJobsTest {
    @Before
    fun setUp() {
        BoxoTestHost.setUp()
    }

    /**
     * Finds a dialog the activity shows by its fragment tag; null until it has been added.
     */
    private fun dialog(activity: BoxoActivity, tag: String) =
        activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun click(activity: BoxoActivity, tag: String, id: Int) {
        // Dialogs appear after a delay, so the click waits until the fragment has a view and then
        // presses the button with the given id.
        waitUntil { dialog(activity, tag)?.view != null }
        dialog(activity, tag)!!.requireView().findViewById<View>(id).performClick()
    }

    /**
     * Only the newest event sent to the page is checked, and it gives null when that event has
     * another type, so waiting on it holds until the expected reply is the latest.
     */
    private fun pageEvent(activity: BoxoActivity, type: String) = lastEvent(activity)?.takeIf { it.getString("type") == type }

    @Test
    fun job6_customEventsBothWays() {
        var received: CustomEvent? = null
        val activity = BoxoTestHost.openLoaded { setCustomEventListener { _, _, event -> received = event } }
        // Request id 7 and the payload map reach the host listener as a CustomEvent.
        bridge(activity).AppBoxoWebAppCustomEvent("""{"request_id":7,"type":"ping","payload":{"n":"1"}}""")
        waitUntil { received != null }
        assertEquals("ping", received!!.type)
        assertEquals("1", received!!.payload["n"])

        // The reply reuses request id 7, and the page gets it as AppBoxoWebAppCustomEvent with the
        // payload under data.
        Boxo.getMiniapp(APP_ID).sendEvent(CustomEvent(7, "pong", null, mapOf("ok" to true)))
        val data = pageEvent(activity, "AppBoxoWebAppCustomEvent")!!.getJSONObject("data")
        assertEquals("pong", data.getString("type"))
        assertEquals(true, data.getJSONObject("payload").getBoolean("ok"))
    }

    @Test
    fun job7_paymentsBothWays() {
        var received: PaymentData? = null
        val activity = BoxoTestHost.openLoaded { setPaymentEventListener { _, _, payment -> received = payment } }
        // The amount 9.5 arrives as a Double and is compared with zero tolerance.
        bridge(activity).AppBoxoWebAppPay("""{"transactionToken":"t1","miniappOrderId":"o1","amount":9.5,"currency":"USD"}""")
        waitUntil { received != null }
        assertEquals("o1", received!!.miniappOrderId)
        assertEquals(9.5, received!!.amount, 0.0)

        // The same PaymentData is sent back once the host fills in status and its own order id,
        // and the page sees both fields.
        Boxo.getMiniapp(APP_ID).sendPaymentResult(received!!.apply { status = "paid"; hostappOrderId = "h1" })
        val data = pageEvent(activity, "AppBoxoWebAppPay")!!.getJSONObject("data")
        assertEquals("paid", data.getString("status"))
        assertEquals("h1", data.getString("hostappOrderId"))
    }

    @Test
    fun job8_loginWithConsentSavesTheServerTokenAndLogoutClearsIt() {
        var asked = 0
        val activity = BoxoTestHost.openLoaded {
            // The listener answers with a code the backend accepts, which is turned into the token
            // stored for the app.
            setAuthListener { _, miniapp -> asked++; miniapp.setAuthCode(BoxoTestHost.backend.validAuthCode) }
        }
        bridge(activity).AppBoxoWebAppLogin("""{"request_id":"r1"}""")
        // Consent must be given in the auth request dialog before the host listener is asked, so
        // asked is 1 only after OK.
        click(activity, "dialog_auth_request", R.id.ok)
        waitUntil { pageEvent(activity, "AppBoxoWebAppLogin") != null }
        assertEquals(1, asked)
        val token = ServiceLocator.storage.getMiniappToken(APP_ID)!!
        val payload = pageEvent(activity, "AppBoxoWebAppLogin")!!.getJSONObject("data").getJSONObject("payload")
        assertEquals(token, payload.getString("token"))
        assertFalse(pageEvent(activity, "AppBoxoWebAppLogin")!!.getJSONObject("data").has("error_type"))

        // Logout removes the stored token.
        bridge(activity).AppBoxoWebAppLogout("""{"request_id":"r2"}""")
        waitUntil { pageEvent(activity, "AppBoxoWebAppLogout") != null }
        assertNull(ServiceLocator.storage.getMiniappToken(APP_ID))
    }

    @Test
    fun job8_refusedConsentOrAuthCodeGivesThePageErrorType() {
        var asked = 0
        val activity = BoxoTestHost.openLoaded { setAuthListener { _, miniapp -> asked++; miniapp.setAuthCode("refused-code") } }
        bridge(activity).AppBoxoWebAppLogin("""{"request_id":"r0"}""")
        // Cancelling consent answers the page with auth_error and never calls the auth listener,
        // so asked stays 0.
        click(activity, "dialog_auth_request", R.id.cancel_btn)
        waitUntil { pageEvent(activity, "AppBoxoWebAppLogin") != null }
        assertEquals("auth_error", pageEvent(activity, "AppBoxoWebAppLogin")!!.getJSONObject("data").getString("error_type"))
        assertEquals(0, asked)

        // With user data permission already granted, no consent dialog is shown; refused-code is
        // turned down, an error dialog appears, and after OK the page gets auth_error with the
        // auth_code in its payload and no token is stored.
        ServiceLocator.permissions.allowUserDataPermission(APP_ID, true)
        bridge(activity).AppBoxoWebAppLogin("""{"request_id":"r1"}""")
        click(activity, "dialog_error", R.id.ok)
        // Waiting on request_id r1 passes over the earlier r0 reply, which has the same type.
        waitUntil { pageEvent(activity, "AppBoxoWebAppLogin")?.getJSONObject("data")?.getString("request_id") == "r1" }
        val data = pageEvent(activity, "AppBoxoWebAppLogin")!!.getJSONObject("data")
        assertEquals("auth_error", data.getString("error_type"))
        assertTrue(data.getJSONObject("payload").has("auth_code"))
        assertNull(ServiceLocator.storage.getMiniappToken(APP_ID))
    }

    @Test
    fun job8_hostAuthTokensReachThePage() {
        // Tokens the host gives with setAuthTokens reach the page unchanged, and the granted
        // permission below skips the consent dialog.
        val activity = BoxoTestHost.openLoaded { setAuthListener { _, miniapp -> miniapp.setAuthTokens(mapOf("token" to "host-token")) } }
        ServiceLocator.permissions.allowUserDataPermission(APP_ID, true)
        bridge(activity).AppBoxoWebAppLogin("""{"request_id":"r3"}""")
        waitUntil { pageEvent(activity, "AppBoxoWebAppLogin") != null }
        val data = pageEvent(activity, "AppBoxoWebAppLogin")!!.getJSONObject("data")
        assertEquals("r3", data.getString("request_id"))
        assertEquals("host-token", data.getJSONObject("payload").getString("token"))
    }
}
