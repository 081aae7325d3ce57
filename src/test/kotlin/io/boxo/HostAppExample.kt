/*
 * Walks through a host app's use of the SDK in order, printing each step. It points the SDK at
 * BoxoTestHost's backend, sets the client and user, lists miniapps and opens one. It then builds
 * BoxoActivity from the started intent and waits for its WebView to load. Each step depends on the
 * one before it.
 */
package io.boxo

import io.boxo.data.models.MiniappData
import io.boxo.sdk.Boxo
import io.boxo.sdk.Config
import io.boxo.sdk.MiniappConfig
import io.boxo.sdk.MiniappListCallback
import io.boxo.ui.main.BoxoActivity
import java.util.concurrent.atomic.AtomicReference
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: what a host app does, under Robolectric, against the stand-in backend in stubs/.
 * Run with `mvn -q test -Dtest=HostAppExample`; it prints what came back at each step.
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {
    @Test
    fun run() {
        val backend = BoxoTestHost.backend
        // Set first, so the SDK's requests from init onward go to the test backend's URL.
        System.setProperty("boxo.host", backend.baseUrl)
        println("1. stand-in backend: ${backend.baseUrl}")

        val app = RuntimeEnvironment.getApplication()
        Boxo.init(app).setConfig(Config.Builder().setClientId("demo-client").setUserId("host-user-1").build())
        println("2. Boxo set up for client ${Boxo.config.clientId}, user ${Boxo.config.userId}")

        // Holds either the list or the exception, whichever callback fires; null means no answer
        // yet.
        val listed = AtomicReference<Any>()
        Boxo.getMiniapps(object : MiniappListCallback {
            override fun onSuccess(miniapps: List<MiniappData>) = listed.set(miniapps)
            override fun onFailure(e: Exception) = listed.set(e)
        })
        BoxoTestHost.waitUntil { listed.get() != null }
        println("3. getMiniapps: ${listed.get()}")

        Boxo.getMiniapp("demo-shop")
            .setConfig(MiniappConfig.Builder().setUrlSuffix("catalog").setExtraUrlParams(mapOf("ref" to "example")).build())
            .open(app)
        // open() with the application only starts an intent; the activity is built from it below.
        val intent = shadowOf(app).nextStartedActivity
        println("4. open() started ${intent.component?.className} for ${intent.getStringExtra("boxo_app_id")}")

        // setup() takes the activity through create, start and resume, which begins loading the
        // page.
        val activity = Robolectric.buildActivity(BoxoActivity::class.java, intent).setup().get()
        val webView = BoxoTestHost.webView(activity)
        BoxoTestHost.waitUntil { shadowOf(webView).lastLoadedUrl != null }
        println("5. WebView loaded ${shadowOf(webView).lastLoadedUrl}")
        // Lists the method and path of every request the backend received during the run.
        println("6. backend received: ${backend.requests.map { "${it.method} ${it.path}" }}")
    }
}
