/*
 * Checks the UI that the page controls through the JS bridge: tab bar, navigation bar, status and
 * background colors, action buttons, pull to refresh and the image gallery. Each test opens a
 * miniapp into the shared activity field, mostly through openShown, and sends bridge calls as
 * JSON. It then runs the main looper with idle so queued UI work is applied before views are
 * inspected. Replies to the page are read with event, which gives the data of the newest page
 * event only when its type matches.
 */
package io.boxo

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import io.boxo.BoxoTestHost.bridge
import io.boxo.BoxoTestHost.lastEvent
import io.boxo.BoxoTestHost.waitUntil
import io.boxo.ui.gallery.GalleryActivity
import io.boxo.ui.main.BoxoActivity
import io.boxo.ui.view.BottomTabItem
import io.boxo.ui.view.BottomTabLayout
import io.boxo.ui.view.BoxoAppBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 17, 18 and 21: bars and buttons, pull to refresh, the image gallery. */
@RunWith(RobolectricTestRunner::class)
class UiJobsTest {

    /**
     * Set by openShown or directly in a test; view, background and event all read from it, so it
     * must be set before they run.
     */
    private lateinit var activity: BoxoActivity

    @Before
    fun setUp() {
        BoxoTestHost.setUp()
    }

    /**
     * Runs everything queued on the main looper, so UI changes posted by bridge calls are applied.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    /**
     * Expects the view's background to be a ColorDrawable; any other drawable makes the cast
     * throw.
     */
    private fun background(id: Int) = (view<View>(id).background as ColorDrawable).color

    private fun event(type: String) =
        lastEvent(activity)?.takeIf { it.getString("type") == type }?.getJSONObject("data")

    // A real WebView reports its progress, which ends the splash and readies the bars.
    private fun openShown(appId: String = BoxoTestHost.APP_ID) {
        activity = BoxoTestHost.openLoaded(appId)
        val webView = BoxoTestHost.webView(activity)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        idle()
    }

    @Test
    fun job17_SetTabBar() {
        openShown()
        // Two tabs with empty icons; only tab 2 has a badge, value 3 in white on red.
        bridge(activity).AppBoxoWebAppSetTabBar("""{"show": true, "activeTab": 1,
            "list": [{"tabId": 1, "tabName": "Home", "tabIcon": ""}, {"tabId": 2, "tabName": "Cart", "tabIcon": ""}],
            "badges": [{"tabId": 2, "background": "#FF0000", "color": "#FFFFFF", "value": "3"}]}""")
        idle()
        val tabs = view<BottomTabLayout>(R.id.bottom_nav)
        assertTrue(tabs.isShown)
        assertEquals(2, tabs.childCount)
        val cart = tabs.getChildAt(1) as BottomTabItem
        assertEquals("3", cart.findViewById<TextView>(R.id.tab_badge_value).text.toString())
        // The tab without a badge keeps its badge view hidden.
        assertFalse(tabs.getChildAt(0).findViewById<View>(R.id.tab_badge_value).isShown)
        cart.performClick()
        // Clicking the cart tab reports its tabId 2 back to the page.
        assertEquals(2, event("AppBoxoWebAppTabBarItemClick")!!.getInt("tabId"))
        // show false hides the whole bar.
        bridge(activity).AppBoxoWebAppSetTabBar("""{"show": false}""")
        idle()
        assertFalse(tabs.isShown)
    }

    @Test
    fun job17_SetNavigationBar_SetStatusBarColor_SetBackgroundColor() {
        openShown()
        bridge(activity).AppBoxoWebAppSetNavigationBar("""{"title": "Basket", "show": true, "backButton": true}""")
        idle()
        val bar = view<BoxoAppBar>(R.id.app_bar)
        assertTrue(bar.isShown)
        assertEquals("Basket", bar.title)
        // Updates merge: hiding keeps the title.
        bridge(activity).AppBoxoWebAppSetNavigationBar("""{"show": false}""")
        idle()
        assertFalse(bar.isShown)
        assertEquals("Basket", bar.title)
        // #FF00FF00 is opaque green and #FF0000FF opaque blue, matching Color.GREEN on the status
        // bar and Color.BLUE on the root.
        bridge(activity).AppBoxoWebAppSetStatusBarColor("""{"color": "#FF00FF00"}""")
        bridge(activity).AppBoxoWebAppSetBackgroundColor("""{"color": "#FF0000FF"}""")
        idle()
        assertEquals(Color.GREEN, background(R.id.status_bar))
        assertEquals(Color.BLUE, background(R.id.root))
    }

    @Test
    fun job17_SetActionButton_fixedAndFloating() {
        // For each app id, the same call must show one container and hide the other: the default
        // app uses the fixed action_buttons, and demo-news the floating ones.
        for ((appId, shown, hidden) in listOf(
            Triple(BoxoTestHost.APP_ID, R.id.action_buttons, R.id.floating_action_buttons),
            Triple("demo-news", R.id.floating_action_buttons, R.id.action_buttons),
        )) {
            openShown(appId)
            bridge(activity).AppBoxoWebAppSetActionButton("""{"style": "style_1", "visible": true}""")
            idle()
            // appId is the assertion message, so a failure names the app.
            assertTrue(appId, view<View>(shown).isShown)
            assertFalse(appId, view<View>(hidden).isShown)
        }
    }

    /**
     * Sends one touch at x 100 to the pull layout and idles, so any reaction is applied before the
     * next step.
     */
    private fun touch(action: Int, y: Float) {
        val now = SystemClock.uptimeMillis()
        val ev = MotionEvent.obtain(now, now, action, 100f, y, 0)
        view<View>(R.id.pull_layout).dispatchTouchEvent(ev)
        ev.recycle()
        idle()
    }

    /**
     * Drags down from y 50 in ten equal moves and releases at the end; 600 gives steps of 60 and
     * ends at y 650.
     */
    private fun pull(distance: Float) {
        touch(MotionEvent.ACTION_DOWN, 50f)
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, 50f + distance * step / 10)
        touch(MotionEvent.ACTION_UP, 50f + distance)
    }

    @Test
    fun job18_pullToRefresh() {
        openShown()
        val webView = view<View>(R.id.webview)
        // Off until the page enables it.
        pull(600f)
        assertEquals(null, event("AppBoxoWebAppStartPullToRefresh"))
        bridge(activity).AppBoxoWebAppSetPullToRefresh("""{"enabled": true, "pullText": "Pull me"}""")
        idle()
        // A 60 px pull shows the configured text but is too short to start a refresh, so the
        // WebView stays at 0.
        pull(60f)
        assertEquals("Pull me", view<TextView>(R.id.pull_refresh_text).text.toString())
        assertEquals(null, event("AppBoxoWebAppStartPullToRefresh"))
        assertEquals(0f, webView.translationY)
        // A 600 px pull starts the refresh: the page is told, the WebView stays shifted down and
        // the spinner shows until the page calls stop.
        pull(600f)
        assertTrue(event("AppBoxoWebAppStartPullToRefresh") != null)
        assertNotEquals(0f, webView.translationY)
        assertTrue(view<View>(R.id.pull_refresh_progress).visibility == View.VISIBLE)
        // Stop returns the WebView to translation 0.
        bridge(activity).AppBoxoWebAppStopPullToRefresh("{}")
        idle()
        assertEquals(0f, webView.translationY)
    }

    @Test
    fun job21_ShowImages() {
        activity = BoxoTestHost.openLoaded()
        // The stand-in serves no such image, so nothing loads and the gallery answers false.
        val image = BoxoTestHost.backend.baseUrl + "/logos/missing.png"
        bridge(activity).AppBoxoWebAppShowImages("""{"images": ["$image", "$image"]}""")
        idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GalleryActivity::class.java.name, started.intent.component!!.className)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, started.intent).setup().get()
        // Two images give the indicator its count, shown as 1/2 for the first one.
        assertEquals("1/2", gallery.findViewById<TextView>(R.id.indicator).text.toString())
        // A failed load shows the retry button, so waiting for it shows that loading was tried.
        waitUntil { gallery.findViewById<View>(R.id.retry_btn)?.visibility == View.VISIBLE }
        gallery.findViewById<View>(R.id.back_btn).performClick()
        // Back closes the gallery with RESULT_CANCELED, which the main activity, once it receives
        // it, reports to the page as result false.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).resultCode)
        shadowOf(activity).receiveResult(started.intent, shadowOf(gallery).resultCode, null)
        idle()
        assertFalse(event("AppBoxoWebAppShowImages")!!.getBoolean("result"))
    }
}
