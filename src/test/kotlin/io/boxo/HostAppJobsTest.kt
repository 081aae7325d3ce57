/*
 * Checks the host side of the SDK against BoxoTestHost's backend. It covers builder round-trips
 * for Config and MiniappConfig, listing miniapps with success and failure, and opening a miniapp
 * with its URL and splash behaviour. It also covers server errors on the error view and the reuse
 * of cached settings. fields() and list() are shared helpers, and settingsRequests() counts
 * backend calls to the open miniapp's settings path.
 */
package io.boxo

import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import android.widget.TextView
import io.boxo.BoxoTestHost.APP_ID
import io.boxo.BoxoTestHost.backend
import io.boxo.BoxoTestHost.openLoaded
import io.boxo.BoxoTestHost.waitUntil
import io.boxo.data.models.Colors
import io.boxo.data.models.ConsentScreenConfig
import io.boxo.data.models.LocationRequestConfig
import io.boxo.data.models.MiniappData
import io.boxo.data.models.PageAnimation
import io.boxo.sdk.Boxo
import io.boxo.sdk.Config
import io.boxo.sdk.MiniappConfig
import io.boxo.sdk.MiniappListCallback
import io.boxo.ui.view.ErrorView
import java.lang.reflect.Modifier
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1-3 of JOBS.md: set the SDK up, list miniapps, open a miniapp. */
@RunWith(RobolectricTestRunner::class)
class HostAppJobsTest {
    /**
     * Turns Config, MiniappConfig and Colors into maps of their instance fields, recursing into
     * nested ones, so two objects compare by value; anything else is returned as is.
     */
    private fun fields(o: Any?): Any? = if (o is Config || o is MiniappConfig || o is Colors)
        o.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
            .associate { it.isAccessible = true; it.name to fields(it.get(o)) } else o

    private fun list(): Any {
        // onSuccess stores the list and onFailure the exception, so the caller casts to whichever
        // it expects.
        val result = AtomicReference<Any>()
        Boxo.getMiniapps(object : MiniappListCallback {
            override fun onSuccess(miniapps: List<MiniappData>) = result.set(miniapps)
            override fun onFailure(e: Exception) = result.set(e)
        })
        waitUntil { result.get() != null }
        return result.get()
    }

    private fun settingsRequests() = backend.requests.count { it.path == "/api/v1/miniapps/$APP_ID/settings/" }

    @Test
    fun setUpTheSdk() {
        BoxoTestHost.setUp {
            // Sets every builder option, so the toBuilder round-trip below must carry each one.
            setUserId("u1").multitaskMode(true).setTheme(Config.Theme.DARK).debug(true).sandboxMode(true)
                .staging(true).permissionsPage(false).showClearCache(false).showAboutPage(false)
                .setMiniappSettingsExpirationTime(5).setLanguage("de").setProgressBarColors(1, 2, 3, 4)
                .setConsentScreenConfig(ConsentScreenConfig(title = "t")).setLocationRequestConfig(LocationRequestConfig(logo = "l"))
                .setSplashBackgroundColors(5, null)
        }
        val config = Boxo.config
        assertEquals(BoxoTestHost.CLIENT_ID, config.clientId)
        // Rebuilding through toBuilder must leave every field equal, nested Colors included.
        assertEquals(fields(config), fields(config.toBuilder().build()))
        val miniappConfig = MiniappConfig.Builder().setColors("#1", "#2", "#3").setTheme(Config.Theme.LIGHT)
            .setCustomActionMenuItem(7).setExtraUrlParams(mapOf("a" to "b")).setUrlSuffix("x").enableSplash(false)
            .saveState(true).pageAnimation(PageAnimation.FADE_IN).noCacheLocalStorageKeys(listOf("k")).build()
        assertEquals(fields(miniappConfig), fields(miniappConfig.buildUpon().build()))
    }

    @Test
    fun listMiniapps() {
        BoxoTestHost.setUp()
        @Suppress("UNCHECKED_CAST") val miniapps = list() as List<MiniappData>
        // The backend lists these three in this order, with logos made absolute against its base
        // URL.
        assertEquals(listOf(APP_ID, "demo-news", "demo-closed"), miniapps.map { it.appId })
        assertEquals("${backend.baseUrl}/logos/demo-shop.png", miniapps[0].logo)
    }

    @Test
    fun listMiniappsServerErrorReachesOnFailure() {
        BoxoTestHost.setUp { setClientId("no-such-client") }
        // A server error's message reaches onFailure as the exception's message.
        assertEquals("Client no-such-client not found.", (list() as Exception).message)
        // A proxy's HTML error page is not JSON: its raw text is the message.
        assertEquals("<html>Bad Gateway</html>", ServiceLocator.networkService.parseErrorBody("<html>Bad Gateway</html>"))
    }

    @Test
    fun openAMiniapp() {
        BoxoTestHost.setUp()
        val activity = openLoaded {
            setConfig(MiniappConfig.Builder().setUrlSuffix("catalog/42").setExtraUrlParams(mapOf("ref" to "host")).enableSplash(false).build())
        }
        val webView = BoxoTestHost.webView(activity)
        // The suffix is appended to the miniapp's URL, and the extra params become the query
        // string.
        assertEquals("https://demo-shop.miniapp.example/catalog/42?ref=host", shadowOf(webView).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        // Once the page shows, the splash logo fades out and leaves the screen.
        shadowOf(webView).webChromeClient!!.onProgressChanged(webView, 100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.logo_container).visibility)
        // The settings request carries the client id as a query parameter.
        assertEquals(BoxoTestHost.CLIENT_ID, backend.requests.first { it.path.endsWith("/settings/") }.query["client_id"])
        // The stand-in records an analytics event only when its hash matches.
        waitUntil { backend.events.any { it.getString("action") == "session_start" && it.getString("app_id") == APP_ID } }
    }

    @Test
    fun openUnknownMiniappShowsServerMessage() {
        BoxoTestHost.setUp()
        val activity = BoxoTestHost.open("no-such-app")
        val errorView = activity.findViewById<ErrorView>(R.id.error_view)
        // Waits for the error view, which shows the server's message as its description.
        waitUntil { errorView.isShown }
        assertEquals("Miniapp no-such-app not found.", errorView.findViewById<TextView>(R.id.error_description).text.toString())
    }

    @Test
    fun openAgainReusesCachedSettings() {
        // A long expiration keeps the first open's settings valid for the second open.
        BoxoTestHost.setUp { setMiniappSettingsExpirationTime(3600) }
        openLoaded()
        assertEquals(1, settingsRequests())
        openLoaded()
        // The second open reads the cached settings and makes no new settings request.
        assertEquals(1, settingsRequests())
    }
}
