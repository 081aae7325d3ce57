package io.boxo

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.FileProvider
import io.boxo.js.jsInterfaces.BoxoJsInterface
import io.boxo.sdk.Boxo
import io.boxo.sdk.Config
import io.boxo.sdk.Miniapp
import io.boxo.stubs.BoxoBackend
import io.boxo.ui.main.BoxoActivity
import java.lang.reflect.Modifier
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host app's part for every test: the stand-in backend, Boxo set up, a miniapp opened. */
object BoxoTestHost {
    /**
     * Every test configures this client id, and replies are checked against it.
     */
    const val CLIENT_ID = "demo-client"
    const val APP_ID = "demo-shop"

    /**
     * One backend serves every test; setUp resets it instead of building a new one.
     */
    val backend: BoxoBackend by lazy { BoxoBackend() }

    private lateinit var app: Application
    /**
     * Remembers every app id opened, so the next setUp destroys those miniapps too, even ones the
     * backend does not list.
     */
    private val opened = mutableSetOf<String>()

    // Robolectric gives each test a new Application, while ServiceLocator's lazies would keep the
    // first test's (and its stored settings, tokens, permissions): snapshot their state before
    // first use and put it back in each setUp, so they build afresh on the new Application.
    private val locatorLazies = ServiceLocator::class.java.declaredFields
        .filter { Lazy::class.java.isAssignableFrom(it.type) }
        .map { it.isAccessible = true; it.get(null) }
        .flatMap { lazy ->
            lazy.javaClass.declaredFields.filter { !Modifier.isFinal(it.modifiers) && !Modifier.isStatic(it.modifiers) }
                .map { it.isAccessible = true; Triple(lazy, it, it.get(lazy)) }
        }

    fun setUp(configure: Config.Builder.() -> Unit = {}): Application {
        System.setProperty("boxo.host", backend.baseUrl)
        backend.reset()
        (backend.appIds + opened).forEach { Boxo.destroy(it) }
        locatorLazies.forEach { (lazy, field, value) -> field.set(lazy, value) }
        // FileProvider caches its roots (the cache folder) per authority, from the first test's app.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The new test's Application is fetched only after the locator has been reset, and Boxo is
        // set up on it.
        app = RuntimeEnvironment.getApplication()
        Boxo.init(app).setConfig(Config.Builder().setClientId(CLIENT_ID).apply(configure).build())
        return app
    }

    fun open(appId: String = APP_ID, prepare: Miniapp.() -> Unit = {}): BoxoActivity {
        opened += appId
        // Robolectric records the started activity instead of launching it, so the intent is taken
        // and the activity built by hand.
        Boxo.getMiniapp(appId).apply(prepare).open(app)
        val intent = checkNotNull(shadowOf(app).nextStartedActivity) { "open() started no activity" }
        // setup() drives the activity through create to resume and makes it visible.
        return Robolectric.buildActivity(BoxoActivity::class.java, intent).setup().get()
    }

    fun openLoaded(appId: String = APP_ID, prepare: Miniapp.() -> Unit = {}): BoxoActivity {
        val activity = open(appId, prepare)
        // Waits until the activity has a WebView and has asked it to load a URL.
        waitUntil { findWebView(activity)?.let { shadowOf(it).lastLoadedUrl } != null }
        // Robolectric's WebView loads nothing; tell the activity's client what a real one would.
        val webView = webView(activity)
        val url = shadowOf(webView).lastLoadedUrl
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        // Runs whatever the page callbacks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Polls every 10 ms, idling the main looper each round so posted work runs. The condition is
     * checked before the timeout, so it gets at least one try.
     */
    fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $timeoutMs ms")
            Thread.sleep(10)
        }
    }

    fun webView(activity: BoxoActivity): WebView = checkNotNull(findWebView(activity)) { "no WebView" }

    /**
     * The page's bridge is registered under "AppboxoJs"; the cast fails if something else is
     * registered there.
     */
    internal fun bridge(activity: BoxoActivity): BoxoJsInterface =
        shadowOf(webView(activity)).getJavascriptInterface("AppboxoJs") as BoxoJsInterface

    /**
     * Takes type and data from the last script the SDK evaluated, which must end with "data:
     * <json> }}))". JSONTokener reads only the first value of the data group. Returns null when
     * nothing was evaluated or the script has another shape, which is how an empty
     * evaluateJavascript clears it.
     */
    fun lastEvent(activity: BoxoActivity): JSONObject? {
        val js = shadowOf(webView(activity)).lastEvaluatedJavascript ?: return null
        val match = Regex("""AppBoxoWebAppEvent'[\s\S]*?type: '([^']*)',\s*data: ([\s\S]*)}\s*}\)\)\s*$""").find(js) ?: return null
        return JSONObject().put("type", match.groupValues[1]).put("data", JSONTokener(match.groupValues[2]).nextValue())
    }

    private fun findWebView(activity: BoxoActivity): WebView? = find(activity.window.decorView)

    /**
     * Depth-first, so the first WebView in child order wins.
     */
    private fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
}
