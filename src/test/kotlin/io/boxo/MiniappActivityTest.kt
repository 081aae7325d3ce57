/*
 * Drives BoxoActivity under Robolectric to check how a miniapp is closed, which host listeners it
 * calls, how navigation requests are routed and how downloads are queued. Each test opens a
 * miniapp through BoxoTestHost helpers and then acts on the activity's WebView through Robolectric
 * shadows. The shadow's WebViewClient receives requests built by request and passed in by load,
 * and its chrome client and download listener are called directly. Assertions read back what the
 * activity leaves behind: finishing, started intents, the last loaded URL or rows in
 * DownloadManager.
 */
package io.boxo

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import io.boxo.BoxoTestHost.APP_ID
import io.boxo.BoxoTestHost.bridge
import io.boxo.BoxoTestHost.openLoaded
import io.boxo.BoxoTestHost.waitUntil
import io.boxo.BoxoTestHost.webView
import io.boxo.data.models.toMiniappSettings
import io.boxo.sdk.Boxo
import io.boxo.sdk.Miniapp
import io.boxo.sdk.MiniappConfig
import io.boxo.ui.main.BoxoActivity
import io.boxo.ui.main.BoxoWebViewClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 4, 5, 28 and 29: closing, the host's listeners, links and downloads in BoxoActivity. */
@RunWith(RobolectricTestRunner::class)
class MiniappActivityTest {
    /**
     * Set before every test; used to read activities started from the application and to reach the
     * DownloadManager service.
     */
    private lateinit var app: Application

    @Before
    fun setUp() {
        // BoxoTestHost.setUp supplies the Application that miniapps are opened from and system
        // services are queried on.
        app = BoxoTestHost.setUp()
    }

    /**
     * Records each lifecycle callback as a string in arrival order, so one list comparison checks
     * the whole sequence; errors keep their message after the "error:" prefix.
     */
    private class Recorder : Miniapp.LifecycleListener {
        val calls = mutableListOf<String>()
        override fun onLaunch(miniapp: Miniapp) { calls += "launch" }
        override fun onResume(miniapp: Miniapp) { calls += "resume" }
        override fun onPause(miniapp: Miniapp) { calls += "pause" }
        override fun onClose(miniapp: Miniapp) { calls += "close" }
        override fun onError(miniapp: Miniapp, message: String) { calls += "error:$message" }
        override fun onUserInteraction(miniapp: Miniapp) { calls += "interaction" }
    }

    /**
     * A main-frame GET with a user gesture and no headers, which is enough to hand a URL to
     * shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Returns the activity client's decision for the URL: true means the client dealt with it
     * itself (reloading it with params, opening a tab or another app), false lets the WebView load
     * it unchanged.
     */
    private fun load(activity: BoxoActivity, url: String) =
        shadowOf(webView(activity)).webViewClient.shouldOverrideUrlLoading(webView(activity), request(url))

    @Test
    fun job4_closeByMiniappClosePageCallAndBackPress() {
        // Closing through the Boxo API finishes the activity and drops the miniapp from Boxo, so
        // getExistingMiniapp then gives null.
        val closed = openLoaded()
        Boxo.getMiniapp(APP_ID).close()
        assertTrue(closed.isFinishing)
        assertNull(Boxo.getExistingMiniapp(APP_ID))

        val byPage = openLoaded()
        // The page's close call comes in on the JS bridge and takes effect later, hence the
        // waitUntil instead of an immediate assertion.
        bridge(byPage).AppBoxoWebAppCloseMiniApp("{}")
        waitUntil { byPage.isFinishing }

        val byBack = openLoaded()
        // With history to go back to, back press moves the WebView back once and leaves the
        // activity open.
        shadowOf(webView(byBack)).setCanGoBack(true)
        byBack.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView(byBack)).goBackInvocations)
        assertFalse(byBack.isFinishing)
        shadowOf(webView(byBack)).setCanGoBack(false)
        // A login popup that the page opened and then closed is released, and back is the page's again.
        val chrome = shadowOf(webView(byBack)).webChromeClient as BoxoWebViewClient
        // onCreateWindow gets a message whose object is a WebViewTransport; the chrome client
        // places the new popup WebView in it, which is how the test reaches that popup.
        val transport = webView(byBack).WebViewTransport()
        chrome.onCreateWindow(webView(byBack), false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        // Closing the popup through its own chrome client plays the part of the page calling
        // window.close.
        shadowOf(transport.webView).webChromeClient!!.onCloseWindow(transport.webView)
        assertTrue(shadowOf(transport.webView).wasDestroyCalled())
        // False means no popup is left to take the back press, so with no history the next back
        // press finishes the activity.
        assertFalse(chrome.authWebViewBackPress())
        byBack.onBackPressedDispatcher.onBackPressed()
        assertTrue(byBack.isFinishing)
    }

    @Test
    fun job5_lifecycleListener() {
        val recorder = Recorder()
        // The listener is set before open so that onLaunch is recorded; the test then builds
        // BoxoActivity from the started intent, and setup takes it through create, start and
        // resume.
        Boxo.getMiniapp(APP_ID).setLifecycleListener(recorder).open(app)
        val controller = Robolectric.buildActivity(BoxoActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        controller.get().onUserInteraction()
        // Stop adds no callback, so the expected tail is pause followed by close on destroy.
        controller.pause().stop().destroy()
        assertEquals(listOf("launch", "resume", "interaction", "pause", "close"), recorder.calls)

        val failing = Recorder()
        // An app id the test backend has no miniapp for makes loading fail, which reaches the
        // listener as onError with a non-empty message.
        BoxoTestHost.open("no-such-app") { setLifecycleListener(failing) }
        waitUntil { failing.calls.any { it.startsWith("error:") } }
        assertTrue(failing.calls.last().length > "error:".length)
    }

    @Test
    fun job5_urlChangeListenerAndCustomUrlLoadingHandler() {
        val uris = mutableListOf<Uri>()
        val handled = mutableListOf<String>()
        val activity = openLoaded {
            setUrlChangeListener { _, _, uri -> uris += uri }
            setCustomUrlLoadingHandler(object : Miniapp.CustomUrlLoadingHandler {
                override fun shouldOverrideUrlLoading(view: WebView, url: String) = true.also { handled += url }
            })
        }
        val client = shadowOf(webView(activity)).webViewClient
        // The same URL reported twice yields one entry, so the listener hears only actual changes.
        repeat(2) { client.doUpdateVisitedHistory(webView(activity), "https://demo-shop.miniapp.example/cart", false) }
        assertEquals(listOf(Uri.parse("https://demo-shop.miniapp.example/cart")), uris)

        // When the custom handler returns true it owns the link: it receives the URL and no tab or
        // other activity is started.
        assertTrue(load(activity, "https://elsewhere.example/"))
        assertEquals(listOf("https://elsewhere.example/"), handled)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun job5_customActionMenuItemShowHideAndClick() {
        var clickedIn: BoxoActivity? = null
        val activity = openLoaded {
            // The config supplies the icon for the custom button inside actionButtons;
            // showCustomActionMenuItem and hideCustomActionMenuItem switch it between VISIBLE and
            // GONE.
            setConfig(MiniappConfig.Builder().setCustomActionMenuItem(R.drawable.boxo_ic_more).build())
            setCustomActionMenuItemClickListener { boxoActivity, _ -> clickedIn = boxoActivity }
        }
        val button = activity.actionButtons.findViewById<View>(R.id.custom_button)
        Boxo.getMiniapp(APP_ID).showCustomActionMenuItem()
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        // The click listener receives the very activity hosting the button.
        assertSame(activity, clickedIn)
        Boxo.getMiniapp(APP_ID).hideCustomActionMenuItem()
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun job28_linksInsideTheMiniapp() {
        val activity = openLoaded {
            // Extra URL params are appended to links loaded inside the miniapp, so item/1 becomes
            // item/1?ref=host.
            setConfig(MiniappConfig.Builder().setExtraUrlParams(mapOf("ref" to "host")).build())
        }
        val started = shadowOf(activity)
        // about:blank is not overridden and loads in the WebView as is.
        assertFalse(load(activity, "about:blank"))

        // A link on the miniapp's own host is reloaded by the activity with the extra params, and
        // no other activity starts.
        assertTrue(load(activity, "https://demo-shop.miniapp.example/item/1"))
        assertEquals("https://demo-shop.miniapp.example/item/1?ref=host", shadowOf(webView(activity)).lastLoadedUrl)
        assertNull(started.nextStartedActivity)

        // A foreign host opens in a Custom Tab: a VIEW intent that carries a session extra and the
        // unchanged URL.
        assertTrue(load(activity, "https://elsewhere.example/page"))
        val tab = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://elsewhere.example/page", tab.dataString)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        // Non-web schemes such as tel: go to another app through a plain VIEW intent.
        assertTrue(load(activity, "tel:+100200"))
        val dial = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, dial.action)
        assertEquals("tel:+100200", dial.dataString)

        val viewModel = activity.viewModel
        // The settings are rebuilt from their JSON with disable_url_whitelisting added; after
        // that, foreign hosts load inside the miniapp with the extra params instead of in a tab.
        viewModel.miniappSettings = JSONObject(viewModel.miniappSettings.json)
            .put("disable_url_whitelisting", true).toString().toMiniappSettings()
        assertTrue(load(activity, "https://elsewhere.example/page"))
        assertEquals("https://elsewhere.example/page?ref=host", shadowOf(webView(activity)).lastLoadedUrl)
        assertNull(started.nextStartedActivity)
    }

    @Test
    fun job29_downloadIsEnqueuedUnderTheFileName() {
        val activity = openLoaded()
        // Called with a URL, a user agent, an empty content disposition, a MIME type and a length
        // of 10.
        shadowOf(webView(activity)).downloadListener.onDownloadStart(
            "https://demo-shop.miniapp.example/files/receipt.pdf", "TestAgent", "", "application/pdf", 10,
        )
        val downloads = app.getSystemService(DownloadManager::class.java).query(DownloadManager.Query())
        assertTrue(downloads.moveToFirst())
        val column = { name: String -> downloads.getString(downloads.getColumnIndexOrThrow(name)) }
        assertEquals("https://demo-shop.miniapp.example/files/receipt.pdf", column(DownloadManager.COLUMN_URI))
        // The local file is named after the last URL path segment, receipt.pdf, and moveToNext
        // being false shows exactly one download was queued.
        assertTrue(column(DownloadManager.COLUMN_LOCAL_URI).endsWith("/receipt.pdf"))
        assertFalse(downloads.moveToNext())
    }
}
