/*
 * Hosts one miniapp in a WebView and connects the page to native features through a JavaScript
 * bridge. init() watches the view model's settingsState, and on SUCCESS it sets up the WebView,
 * its clients, the bridge and the action buttons. Page calls arrive at BoxoJsInterface under the
 * name "AppboxoJs". Its sub-interfaces share one main-looper Handler and forward to lazily built
 * event handlers, and replies return to the page through evaluateJavascript. isWebViewReady turns
 * true when the splash is first hidden; it gates the restore and session-end calls in the
 * lifecycle. WebView state is saved per appId in onPause and restored by initWebView.
 */
package io.boxo.ui.main

import android.app.ActivityManager
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelLazy
import coil3.SingletonImageLoader
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.crossfade
import coil3.request.target
import com.google.android.material.progressindicator.LinearProgressIndicator
import io.boxo.R
import io.boxo.ServiceLocator
import io.boxo.data.models.ActionButtonTheme
import io.boxo.data.models.PageAnimation
import io.boxo.data.models.Status
import io.boxo.data.storage.IBoxoPermissions
import io.boxo.data.storage.IBoxoStorage
import io.boxo.events.AuthEvents
import io.boxo.events.ClipboardEvents
import io.boxo.events.CustomEvents
import io.boxo.events.LocationEvents
import io.boxo.events.MiniappEvents
import io.boxo.events.PaymentEvents
import io.boxo.events.SensorEvents
import io.boxo.events.StorageEvents
import io.boxo.events.SystemEvents
import io.boxo.events.TransactionEvents
import io.boxo.events.UiEvents
import io.boxo.events.VibrationEvents
import io.boxo.js.JSFunctions
import io.boxo.js.jsInterfaces.AuthJsI
import io.boxo.js.jsInterfaces.BoxoJsInterface
import io.boxo.js.jsInterfaces.ClipboardJsI
import io.boxo.js.jsInterfaces.CustomEventsJsI
import io.boxo.js.jsInterfaces.LocationJsI
import io.boxo.js.jsInterfaces.MiniappJsI
import io.boxo.js.jsInterfaces.PaymentEventsJsI
import io.boxo.js.jsInterfaces.SensorJsI
import io.boxo.js.jsInterfaces.StorageJsI
import io.boxo.js.jsInterfaces.SystemJsI
import io.boxo.js.jsInterfaces.TransactionJsI
import io.boxo.js.jsInterfaces.UiJsI
import io.boxo.js.jsInterfaces.VibrationJsI
import io.boxo.js.params.ActionButton
import io.boxo.sdk.Boxo
import io.boxo.ui.dialog.ContextMenuDialog
import io.boxo.ui.main.states.SettingsState.State
import io.boxo.ui.view.ActionButtonsView
import io.boxo.ui.view.ErrorView
import io.boxo.ui.view.FloatingActionButtonsView
import io.boxo.ui.view.PullToRefreshLayout
import io.boxo.utils.ActivityResultHelper
import io.boxo.utils.Permissions
import io.boxo.utils.UiConst
import io.boxo.utils.getWebUrl
import io.boxo.utils.extensions.bindView
import io.boxo.utils.extensions.darkStatusBar
import io.boxo.utils.extensions.edgeToEdge
import io.boxo.utils.extensions.goHome
import io.boxo.utils.extensions.isDarkMode
import io.boxo.utils.extensions.lightStatusBar
import io.boxo.utils.extensions.setDefaultTheme
import io.boxo.utils.extensions.setMiniappLocale
import io.boxo.utils.extensions.toPx
import io.boxo.utils.extensions.setMarginBottom
import io.boxo.utils.extensions.setMarginTop
import io.boxo.utils.extensions.show
import io.boxo.utils.extensions.invisible
import kotlin.math.roundToInt

/**
 * Implements NfcAdapter.ReaderCallback so that onTagDiscovered receives tags while reader mode is
 * on, which is only between onResume and onPause.
 */
class BoxoActivity : AppCompatActivity(), NfcAdapter.ReaderCallback {
    /**
     * Stays false from init() until hideSplash first runs. While it is false, onResume sends no
     * onRestore call and onPause does not end the session.
     */
    private var isWebViewReady = false
    /**
     * Holds a single callback slot, so each doOnActivityResult call replaces the previous one.
     * onActivityResult calls it for every result, before forResult gets a chance to consume that
     * result.
     */
    private var onActivityResult: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? =
        null
    internal val viewModel: BoxoViewModel by ViewModelLazy(
        BoxoViewModel::class,
        ViewModelStoreProvider(this),
        ViewModelFactoryProvider(this),
        CreationExtrasProvider(null, this),
    )

    /**
     * Created on first use. It is also passed into webChromeClient, and the later
     * onRequestPermissionsResult calls are routed to it.
     */
    private val permissions: Permissions by lazy { Permissions(activity = this) }

    /**
     * Read from ServiceLocator on every access and never cached here, as are the two properties
     * below.
     */
    private val storage: IBoxoStorage
        get() = ServiceLocator.storage
    private val permissionsStorage: IBoxoPermissions
        get() = ServiceLocator.permissions
    private val jsFunctions: JSFunctions
        get() = ServiceLocator.jsFunctions
    /**
     * Each event handler below is lazy, so it is built only when the bridge or the activity first
     * uses it. Handlers that must answer the page receive an evaluator built around this activity.
     */
    private val miniappEvents: MiniappEvents by lazy {
        MiniappEvents(
            activity = this,
            viewModel = viewModel,
            jsFunctions = jsFunctions,
            storage = storage,
            evaluateJavascript = MiniappEventsEvaluator(this),
            boxo = Boxo,
        )
    }
    private val customEvents: CustomEvents by lazy {
        CustomEvents(activity = this, viewModel = viewModel)
    }
    private val paymentEvents: PaymentEvents by lazy {
        PaymentEvents(activity = this, viewModel = viewModel)
    }
    private val authEvents: AuthEvents by lazy {
        AuthEvents(
            activity = this,
            viewModel = viewModel,
            jsFunctions = jsFunctions,
            storage = storage,
            permissionsStorage = permissionsStorage,
            evaluateJavascript = AuthEventsEvaluator(this),
        )
    }
    /**
     * Kept as a Lazy so that onDestroy can check isInitialized and avoid creating the custom tab
     * only to destroy it.
     */
    private val embedBrowserDelegate: Lazy<BoxoChromeCustomTab> =
        lazy { BoxoChromeCustomTab(this) }
    internal val embedBrowser get() = embedBrowserDelegate.value
    /**
     * Shared by the location and UI handlers, and onActivityResult asks it first whether it
     * consumed a result.
     */
    private val forResult: ActivityResultHelper by lazy { ActivityResultHelper(activity = this) }
    private val locationEvents: LocationEvents by lazy {
        LocationEvents(
            activity = this,
            viewModel = viewModel,
            permissionsStorage = permissionsStorage,
            permissions = permissions,
            jsFunctions = jsFunctions,
            forResult = forResult,
            evaluateJavascript = LocationEventsEvaluator(this),
        )
    }
    private val sensorEvents: SensorEvents by lazy {
        SensorEvents(
            activity = this,
            jsFunctions = jsFunctions,
            evaluateJavascript = SensorEventsEvaluator(this),
        )
    }
    private val transactionEvents: TransactionEvents by lazy {
        TransactionEvents(
            viewModel = viewModel,
            jsFunctions = jsFunctions,
            evaluateJavascript = TransactionEventsEvaluator(this),
        )
    }
    private val storageEvents: StorageEvents by lazy {
        StorageEvents(
            activity = this,
            jsFunctions = jsFunctions,
            viewModel = viewModel,
            evaluateJavascript = StorageEventsEvaluator(this),
        )
    }
    private val systemEvents: SystemEvents by lazy {
        SystemEvents(
            activity = this,
            permissions = permissions,
            jsFunctions = jsFunctions,
            evaluateJavascript = SystemEventsEvaluator(this),
        )
    }
    private val uiEvents: UiEvents by lazy {
        UiEvents(
            activity = this,
            viewModel = viewModel,
            jsFunctions = jsFunctions,
            permissionsStorage = permissionsStorage,
            forResult = forResult,
            evaluateJavascript = UiEventsEvaluator(this),
        )
    }
    private val vibrationEvents: VibrationEvents by lazy {
        VibrationEvents(activity = this)
    }
    private val clipboardEvents: ClipboardEvents by lazy {
        ClipboardEvents(activity = this, jsFunctions, evaluateJavascript = ClipboardEventsEvaluator(this))
    }

    /**
     * Built on the first access, which happens in initWebView through addJavascriptInterface.
     * viewModel.appId is read once at that point and given to every sub-interface.
     */
    private val javascriptInterface: BoxoJsInterface by lazy {
        val appId = viewModel.appId
        // All twelve sub-interfaces share this main-looper Handler, so the work they post runs on
        // the UI thread.
        val handler = Handler(mainLooper)
        val customEventsInterface = CustomEventsJsI(appId, handler, customEvents, Boxo)
        val authInterface = AuthJsI(appId, handler, authEvents, Boxo)
        val uiInterface = UiJsI(appId, handler, uiEvents)
        val miniappInterface = MiniappJsI(appId, handler, miniappEvents, Boxo)
        val storageInterface = StorageJsI(appId, handler, storageEvents)
        val locationInterface = LocationJsI(appId, handler, locationEvents)
        val sensorInterface = SensorJsI(appId, handler, sensorEvents)
        val systemInterface = SystemJsI(appId, handler, systemEvents)
        val paymentInterface = PaymentEventsJsI(appId, handler, paymentEvents, Boxo)
        val transactionInterface = TransactionJsI(appId, handler, transactionEvents)
        val clipboardInterface = ClipboardJsI(appId, handler, clipboardEvents)
        val vibrationInterface = VibrationJsI(appId, handler, vibrationEvents)

        BoxoJsInterface(
            uiJsI = uiInterface,
            miniappJsI = miniappInterface,
            authJsI = authInterface,
            transactionJsI = transactionInterface,
            customEventsJsI = customEventsInterface,
            clipboardJsI = clipboardInterface,
            vibrationJsI = vibrationInterface,
            storageJsI = storageInterface,
            locationJsI = locationInterface,
            sensorJsI = sensorInterface,
            systemJsI = systemInterface,
            paymentEventsJsI = paymentInterface,
        )
    }

    // Layout
    private val root: ViewGroup by bindView(R.id.root)
    /**
     * These views are bound by id from boxo_activity_web_view, so they can only be used after
     * setContentView in onCreate.
     */
    internal val webView: WebView by bindView(R.id.webview)
    private val pullToRefreshLayout: PullToRefreshLayout by bindView(R.id.pull_layout)
    private val logoContainer: ConstraintLayout by bindView(R.id.logo_container)
    private val appLogo: ImageView by bindView(R.id.app_logo)
    private val boxoLogo: ImageView by bindView(R.id.imagePowered)
    private val statusBar: View by bindView(R.id.status_bar)
    private val navStatusBar: View by bindView(R.id.nav_status_bar)
    private val errorView: ErrorView by bindView(R.id.error_view)
    private val progressBar: LinearProgressIndicator by bindView(R.id.progressbar)
    internal val actionButtons: ActionButtonsView by bindView(R.id.action_buttons)
    internal val floatingActionButtons: FloatingActionButtonsView by bindView(R.id.floating_action_buttons)

    //NFC
    private var nfcAdapter: NfcAdapter? = null

    /**
     * The miniapp locale is applied before super.attachBaseContext runs.
     */
    override fun attachBaseContext(newBase: Context) {
        this.setMiniappLocale()
        super.attachBaseContext(newBase)
    }

    /**
     * The theme and edge-to-edge mode are set before super.onCreate. The view setup, init(), the
     * NFC setup and the back callback follow setContentView in that order, because init() touches
     * the bound views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        this.setDefaultTheme(Boxo)
        this.edgeToEdge()
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, the IME inset is handled by hand instead of through the
            // deprecated adjustResize mode used on older versions.
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, windowInsetsCompat ->
                val keyboardHeight =
                    windowInsetsCompat.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val systemBars =
                    windowInsetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom

                // The keyboard height minus the navigation bar height becomes the bottom padding,
                // clamped at zero. For example, a 900 px keyboard over a 48 px bar gives 852 px.
                // With the keyboard hidden, 0 − 48 clamps to 0.
                root.setPadding(0, 0, 0, (keyboardHeight - systemBars).coerceAtLeast(0))
                // Runs the decor view's default inset handling and returns its result as the
                // listener's result.
                ViewCompat.onApplyWindowInsets(view, windowInsetsCompat)
            }
        } else {
            @Suppress("DEPRECATION")
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        setContentView(R.layout.boxo_activity_web_view)
        init()
        initNFC()
        onBackPressedDispatcher.addCallback(
            this,
            onBackPressedCallback,
        )
    }

    override fun onResume() {
        super.onResume()
        if (isWebViewReady) {
            // The page is only told about the restore when it has already loaded once.
            evaluateJavascript(jsFunctions.onRestore())
        }
        viewModel.onResume()
        webView.onResume()
        enableNfcReader()
    }

    override fun onPause() {
        super.onPause()
        if (isWebViewReady) {
            // The session is ended only for a page that reached the ready state.
            viewModel.sessionEnd()
        }
        viewModel.onPause()
        // viewModel.isReloading или viewModel.hasSettingsChanges - признк перезагрузки, в котором
        // нужно полностью перезагрузить миниапп
        if (!viewModel.isReloading && !viewModel.hasSettingsChanges) {
            // The Bundle is stored in the map before saveState fills it. Because it is the same
            // object, the map ends up holding the filled state. initWebView restores it later
            // unless it is empty.
            val state = Bundle()
            Boxo.miniappStates[viewModel.appId] = state
            webView.saveState(state)
        } else {
            // A null entry makes the next initWebView load firstLaunchUrl instead of restoring the
            // state.
            Boxo.miniappStates[viewModel.appId] = null
        }
        webView.onPause()
        disableNfcReader()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        viewModel.onUserInteraction()
    }

    /**
     * The listed noCache localStorage keys are cleared first, on every exit path. There are three
     * paths. Settings changes clear the cache and finish. Multitask mode finishes and then
     * surfaces another app task or goes home. Otherwise the activity finishes with an exit
     * animation that matches the configured pageAnimation.
     */
    fun closeMiniapp() {
        clearLocalStorageKeysIfNeeded()
        if (viewModel.hasSettingsChanges) {
            clearCache()
            finishAndRemoveTask()
        } else if (Boxo.config.isMultitaskMode) {
            finishAndRemoveTask()
            val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val recentTasks = activityManager.appTasks
            // если остались задачи приложения, переносим первую на передний план
            if (recentTasks.isNotEmpty()) {
                // Only the first task in appTasks is moved to the front. When none remain, goHome
                // is used instead.
                recentTasks.first().moveToFront()
            } else {
                goHome()
            }
        } else {
            finishAndRemoveTask()
            // A null config, a null pageAnimation or any value not listed falls to the
            // bottom-to-top exit.
            val animation = when (viewModel.miniapp.config?.pageAnimation) {
                PageAnimation.LEFT_TO_RIGHT -> R.anim.boxo_slide_left_right_exit
                PageAnimation.RIGHT_TO_LEFT -> R.anim.boxo_slide_right_left_exit
                PageAnimation.TOP_TO_BOTTOM -> R.anim.boxo_slide_top_bottom_exit
                PageAnimation.FADE_IN -> R.anim.boxo_fade_out
                else -> R.anim.boxo_slide_bottom_top_exit
            }
            // API 34 and above use overrideActivityTransition, and older versions use
            // overridePendingTransition. In both cases the enter animation is 0 and only the exit
            // animation is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overrideActivityTransition(
                    OVERRIDE_TRANSITION_CLOSE,
                    0,
                    animation
                )
            } else {
                @Suppress("DEPRECATION")
                overridePendingTransition(0, animation)
            }
        }
    }

    /**
     * Back is resolved in a fixed order. A nested web view is tried first, then the main WebView
     * history, and only when neither applies is the miniapp closed.
     */
    internal fun onBackPress() {
        if (backFromSecondWebView()) {
            return
        }
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }
        closeMiniapp()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        this.permissions.onRequestPermissionsResult(
            activity = this,
            requestCode,
            permissions,
            grantResults,
        )
    }

    /**
     * The custom callback always runs. super is called only when forResult reports that it did not
     * handle the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        onActivityResult?.invoke(requestCode, resultCode, data)
        if (!forResult.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun doOnActivityResult(action: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        onActivityResult = action
    }

    /**
     * Wraps the interface in a lambda. Like the other overload, it replaces any callback already
     * set.
     */
    fun doOnActivityResult(activityResult: BoxoActivityResult) {
        this.onActivityResult = { requestCode, resultCode, data ->
            activityResult.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy. The custom tab is destroyed only if
        // something already created it.
        webView.destroy()
        if (embedBrowserDelegate.isInitialized()) {
            embedBrowser.destroy()
        }
        super.onDestroy()
    }

    /**
     * Only tags that list the Ndef technology and carry a cached NDEF message are handled, and all
     * others are ignored. Records are decoded in order into strings. The list goes to
     * onNFCTagRead, which init() sets to push the records into the page.
     */
    override fun onTagDiscovered(tag: Tag) {
        tag.techList.run {
            if (contains(Ndef::class.java.canonicalName)) {
                Ndef.get(tag)?.let { ndef ->
                    ndef.cachedNdefMessage?.let { ndefMessage ->
                        val readResult = ndefMessage.records.map { record ->
                            readNdefRecord(record)
                        }
                        // Передаём результат в основной поток
                        window.decorView.post {
                            // onNFCTagRead is read when the posted block runs, not when the tag is
                            // read.
                            viewModel.miniapp.onNFCTagRead?.invoke(readResult)
                        }
                    }
                }
            }
        }
    }

    override fun finishAndRemoveTask() {
        // Reading the lazy sensorEvents here creates it if no sensor call was made earlier. It is
        // then closed before the task is removed.
        sensorEvents.close()
        super.finishAndRemoveTask()
    }

    /**
     * Each listed dialog is dismissed before the state is saved, so none of them is restored after
     * the activity is recreated. The "context_menu" tag matches the one used by showMoreMenu.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        supportFragmentManager.run {
            closeFragment("dialog_auth_request")
            closeFragment("dialog_error")
            closeFragment("dialog_permission")
            closeFragment("dialog_file")
            closeFragment("context_menu")
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Does nothing when no fragment has the tag or the fragment is not a DialogFragment. Loss of
     * state is allowed because the state is about to be saved.
     */
    private fun FragmentManager.closeFragment(tag: String) {
        (findFragmentByTag(tag) as? DialogFragment)?.dismissAllowingStateLoss()
    }

    /**
     * The insets, the status bar style, the splash background and the branding are set before any
     * settings arrive. The settings observer then drives the loading, error and success UI. The
     * miniapp callbacks link native events to page JavaScript, and isWebViewReady is reset so that
     * the next page load can hide the splash again.
     */
    private fun init() {
        initStart()

        splashScreenBackground()
        enableBranding(viewModel.boxoBrandingVisible)
        viewModel.settingsState.apply {
            observe(this@BoxoActivity) { state ->
                when (state.state) {
                    State.SUCCESS -> {
                        // The orientation is applied only once the settings have loaded
                        // successfully, because the view model supplies it.
                        requestedOrientation = viewModel.screenOrientation
                        val logoSrc = if (isDarkMode()) {
                            viewModel.miniappLogoDarkMode
                        } else {
                            viewModel.miniappLogo
                        }
                        initAppLogo(logoSrc)
                        // Called again after the settings load, but it only changes anything if
                        // the Powered logo is not already visible.
                        enableBranding(viewModel.boxoBrandingVisible)
                        // This full WebView setup runs on every SUCCESS state the observer
                        // receives.
                        initWebView()
                        initActionButtons()
                        loaded()
                    }

                    State.LOADING_MINIAPP_SETTINGS -> {
                        logoContainer.show()
                        errorView.invisible()
                    }

                    State.INTERNET_ERROR -> {
                        errorView.noInternetError {
                            // The retry is ignored while the view model already reports that a
                            // reload is in progress.
                            if (!viewModel.isReloading) {
                                reload()
                            }
                        }
                    }

                    State.DEFAULT_ERROR -> errorView.defaultError { reload() }
                    State.NOT_AVAILABLE_ERROR -> {
                        // A non-blank server message is shown, and its button closes the miniapp.
                        // Otherwise the generic not-available screen retries reload() after 3000
                        // ms.
                        if (state.message.isNotBlank()) {
                            errorView.textError(state.message) { closeMiniapp() }
                        } else {
                            errorView.miniappNotAvailableError {
                                Handler(mainLooper).postDelayed({ reload() }, 3000)
                            }
                        }
                    }

                    else -> Unit
                }
            }
        }
        errorView.setOnClose {
            closeMiniapp()
        }
        viewModel.loginState.observe(this) { state ->
            authEvents.handleLoginState(state)
        }
        viewModel.exit.observe(this) {
            finishAndRemoveTask()
        }
        viewModel.miniapp.apply {
            // Each callback turns a native result into a JavaScript call built by jsFunctions and
            // runs it in the page.
            sendCustomEvent = { customEvent ->
                val func = jsFunctions.getFuncForCustomEvent(customEvent)
                evaluateJavascript(func)
            }
            sendPaymentResult = { paymentData ->
                val func = jsFunctions.getFuncForPaymentResult(paymentData)
                evaluateJavascript(func)
            }
            onNFCTagRead = { nfcRecords ->
                val func = jsFunctions.getFuncToSetNfcRecords(nfcRecords)
                evaluateJavascript(func)
            }
            // Auth tokens go through authEvents instead of a direct JavaScript call.
            onGetAuthTokens = { tokens -> authEvents.sendAuthTokens(tokens) }
            onDestroy = { finishAndRemoveTask() }
        }
        isWebViewReady = false
        // Логотип и прогресс-бар настраиваются после первой отрисовки окна
        window.decorView.post {
            // The logo uses the dark-mode source when the device is in dark mode. The same choice
            // is made again on SUCCESS.
            val logoSrc = if (isDarkMode()) {
                viewModel.miniappLogoDarkMode
            } else {
                viewModel.miniappLogo
            }
            initAppLogo(logoSrc)
            initMiniappProgressBar()
        }
    }

    private fun initStart() {
        // Stores the status bar and navigation bar heights in the shared UiConst. onWebViewReady
        // later reads the status bar height from there. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(webView) { _, insets ->
            UiConst.statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            UiConst.navigationBarHeight =
                insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            // The Powered logo sits 32.toPx above the navigation bar. For example, with a 48 px
            // bar and 32.toPx equal to 64, the margin is 112 px.
            boxoLogo.setMarginBottom(UiConst.navigationBarHeight + 32.toPx)
            statusBar.layoutParams.height = UiConst.statusBarHeight
            navStatusBar.layoutParams.height = UiConst.navigationBarHeight
            insets
        }
        // The UI event handler is created here on first use and started before any settings
        // arrive.
        uiEvents.onCreate()
        if (isDarkMode()) {
            darkStatusBar()
        } else {
            lightStatusBar()
        }
    }

    private fun initMiniappProgressBar() {
        // With no progressBarColors configured, the indicator keeps the colors from its layout.
        Boxo.config.progressBarColors?.let { colors ->
            if (isDarkMode()) {
                progressBar.setTrackColor(colors.darkTrack)
                progressBar.setIndicatorColor(colors.darkIndicator)
            } else {
                progressBar.setTrackColor(colors.lightTrack)
                progressBar.setIndicatorColor(colors.lightIndicator)
            }
        }
    }

    private fun loaded() {
        // Run only from the SUCCESS branch, after the WebView and the action buttons are set up.
        uiEvents.initAppbar(webView)
    }

    private fun onWebViewReady() {
        // A fullscreen miniapp starts at the top edge. Otherwise the content is pushed below the
        // status bar height that initStart recorded.
        pullToRefreshLayout.setMarginTop(
            if (viewModel.isFullscreen) {
                0
            } else {
                UiConst.statusBarHeight
            }
        )
        uiEvents.ready()
    }

    private fun hideSplash() {
        // Returns at once after the first call, so the splash is hidden and uiEvents.ready() runs
        // at most once per init().
        if (isWebViewReady) return
        isWebViewReady = true
        pullToRefreshLayout.show()
        logoContainer.invisible()
        boxoLogo.invisible()
        onWebViewReady()
    }

    private fun initAppLogo(logo: String) {
        // A blank source loads nothing and leaves the logo view as it is. On a successful load the
        // view is shown, and on an error or a cancel it stays hidden.
        if (logo.isNotBlank()) {
            val loader = SingletonImageLoader.get(this@BoxoActivity)
            val request = ImageRequest.Builder(this@BoxoActivity)
                .data(logo)
                .crossfade(false)
                .listener(
                    object : ImageRequest.Listener {
                        override fun onError(request: ImageRequest, result: ErrorResult) = Unit
                        override fun onStart(request: ImageRequest) = Unit
                        override fun onCancel(request: ImageRequest) = Unit
                        override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                            try {
                                // Any Throwable from showing the view is swallowed, so the image
                                // callback never throws.
                                appLogo.show()
                            } catch (_: Throwable) {
                            }
                        }
                    },
                )
                .target(appLogo)
                .build()
            loader.enqueue(request)
        }
    }

    /**
     * Acts only while the Powered logo is not visible. Once it is shown, later calls, even with
     * false, neither hide it nor update errorView.boxoLogoVisible.
     */
    private fun enableBranding(enable: Boolean) {
        if (boxoLogo.visibility != View.VISIBLE) {
            if (enable) boxoLogo.show() else boxoLogo.visibility = View.INVISIBLE
            errorView.boxoLogoVisible = enable
        }
    }

    /**
     * Sets the window background and picks a black or white tint at 50% alpha for the Powered
     * logo, whichever contrasts more with that background. Any failure is swallowed, and the
     * defaults stay.
     */
    private fun splashScreenBackground() {
        try {
            val colors = if (isDarkMode()) {
                Boxo.config.splashBackgroundColors?.dark
            } else {
                Boxo.config.splashBackgroundColors?.light
            }
            val backgroundColor = colors ?: ContextCompat.getColor(
                this@BoxoActivity,
                R.color.boxo_window_background,
            )
            // 255 × 0.5 = 127.5, which rounds to an alpha of 128 both here and in the final tint.
            val alpha = 0.5f
            window.decorView.setBackgroundColor(backgroundColor)

            // Measures contrast after blending the color at the chosen alpha over the background,
            // which is how the tinted logo will actually look.
            fun Int.contrastWithAlpha() = ColorUtils.calculateContrast(
                ColorUtils.compositeColors(
                    ColorUtils.setAlphaComponent(this, (255 * alpha).roundToInt()),
                    backgroundColor,
                ),
                backgroundColor,
            )
            val contrastWhite = Color.WHITE.contrastWithAlpha()
            val contrastBlack = Color.BLACK.contrastWithAlpha()

            val minWhiteDifference = 0.3
            val maxWhiteDifference = 1.5
            // Black is chosen only when it leads white by more than 0.3 and is more than 1.5 times
            // white's contrast. For example, on a white background, half-alpha white blends to
            // white (contrast 1.0) while half-alpha black blends to mid grey (about 4.0), so black
            // wins. On dark backgrounds white wins.
            val imageColor = if (contrastBlack - contrastWhite > minWhiteDifference &&
                contrastBlack > contrastWhite * maxWhiteDifference
            ) {
                Color.BLACK
            } else {
                Color.WHITE
            }
            val newColor = ColorUtils.setAlphaComponent(imageColor, (255 * alpha).roundToInt())
            boxoLogo.imageTintList = ColorStateList.valueOf(newColor)
        } catch (_: Throwable) {
        }
    }

    /**
     * Called on every page start and when the miniapp closes. A null config or null noCacheKeys
     * runs nothing. An empty list still runs an empty function. Any exception is swallowed.
     */
    private fun clearLocalStorageKeysIfNeeded() {
        try {
            viewModel.miniapp.config?.noCacheKeys?.let { keys ->
                val script = buildString {
                    append("(() => {")
                    for (key in keys) {
                        append("localStorage.removeItem('$key');")
                    }
                    append("})();")
                }
                evaluateJavascript(script)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Computed once, on first read. With the splash enabled the page must reach 50% progress.
     * Otherwise the threshold is 0, so the first progress callback hides the splash.
     */
    private val minLoadProgress by lazy {
        if (viewModel.miniapp.config?.isSplashEnabled == true) 50 else 0
    }
    private val webChromeClient: BoxoWebViewClient =
        object : BoxoWebViewClient(activity = this@BoxoActivity, permissions) {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // hideSplash ignores repeated calls, so every callback at or above the threshold
                // is harmless.
                if (view.progress >= minLoadProgress) {
                    hideSplash()
                }
            }
        }
    /**
     * Decides where each navigation goes, watches URL changes, prepares local storage when a page
     * starts, injects the settings script when a page finishes and shows the error view on
     * main-frame failures.
     */
    private val webViewClient: WebViewClient =
        object : WebViewClient() {

            // Starts empty, so the first non-null URL is always reported. Visiting the same URL
            // again, for example on a reload, is not reported.
            private var lastUrl = ""

            private fun load(url: String?, view: WebView?): Boolean {
                // A custom handler, when one is set, decides every navigation alone. The checks
                // below are then skipped.
                viewModel.miniapp.customUrlLoadingHandler?.let { customUrlLoadingHandler ->
                    return customUrlLoadingHandler.shouldOverrideUrlLoading(view ?: webView, url.orEmpty())
                }
                // about:blank stays in the WebView, which loads it normally.
                if (url == "about:blank") return false
                // A null URL or one with a non-network scheme is handed to the system as
                // ACTION_VIEW. Failures to start it are swallowed, and the WebView navigation is
                // always cancelled.
                return if (url == null || !URLUtil.isNetworkUrl(url)) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, url?.let { Uri.parse(it) }))
                    } catch (_: Throwable) {
                    }
                    true
                } else if (viewModel.miniappSettings.disableUrlWhitelisting) {
                    // Returning true cancels the original navigation. The same URL is then loaded
                    // again with the view model's extra parameters.
                    view?.loadUrl(viewModel.urlWithExtraParams(url))
                    true
                } else {
                    // A URL counts as allowed when it starts with any listed prefix. An empty list
                    // allows nothing, so every network URL then opens in the embedded browser.
                    val hasInWhiteList = viewModel.miniappSettings
                        .whiteListedUrls
                        .any { url.startsWith(it) }
                    if (hasInWhiteList) {
                        view?.loadUrl(viewModel.urlWithExtraParams(url))
                    } else {
                        // A URL that is not on the list leaves the miniapp WebView and opens in
                        // the embedded browser tab.
                        embedBrowser.openExternalPage(url)
                    }
                    true
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest,
            ) = load(request.getWebUrl(), view)

            @Deprecated("Deprecated")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?) = load(url, view)

            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                if (url != null) {
                    if (lastUrl != url) {
                        viewModel.miniapp.urlChangeListener?.handle(
                            this@BoxoActivity,
                            viewModel.miniapp,
                            Uri.parse(url),
                        )
                    }
                    lastUrl = url
                }
            }

            // On every page start, the noCache keys are cleared. The first time an appId is
            // launched, all localStorage and cookies are also wiped and the launch is recorded, so
            // the wipe does not repeat. Any error view is hidden.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                clearLocalStorageKeysIfNeeded()
                if (storage.isFirstLaunch(viewModel.appId)) {
                    evaluateJavascript(
                        "window.localStorage.clear(); ${jsFunctions.removeCookies}",
                    )
                    storage.miniappLaunched(viewModel.appId)
                }
                errorView.invisible()
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // The settings script is injected again after every finished page load.
                evaluateJavascript(viewModel.miniappSettings.script)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError?,
            ) {
                super.onReceivedError(view, request, error)
                // Only failures of the main frame show the error view. A failed subresource, such
                // as an image, is ignored.
                if (request.isForMainFrame && error != null) {
                    onError()
                }
            }

            @Deprecated(" >= API level 23")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?,
            ) {
                // This older callback has no request to check, so any error it reports shows the
                // error view.
                onError()
            }

            private fun onError() {
                // Loading is stopped before the no-internet view appears, and its retry goes
                // through reload().
                webView.stopLoading()
                errorView.noInternetError { reload() }
            }
        }

    /**
     * Enabled from the start, so every back press goes through onBackPress.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(
        true,
    ) {
        override fun handleOnBackPressed() {
            onBackPress()
        }
    }

    // Результат установки eSIM не обрабатывается
    internal val eSimInstallLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /**
     * Reacts only to RESULT_OK with the boolean extra "revoke" set to true. It then clears the
     * stored miniapp data and the web cache, asks the view model to reload and recreates the
     * activity. Any other result is ignored.
     */
    internal val getMiniappSettingsResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                result.data?.let { data ->
                    if (data.getBooleanExtra("revoke", false)) {
                        storage.clearMiniappData(viewModel.appId)
                        clearCache()
                        reload()
                        recreate()
                    }
                }
            }
        }

    /**
     * Attaches both clients, the settings and the "AppboxoJs" bridge, and installs a download
     * listener. It then loads the maintenance page, restores the saved state or loads the
     * first-launch URL, in that order of priority.
     */
    private fun initWebView() {
        webView.apply {
            webChromeClient = this@BoxoActivity.webChromeClient
            webViewClient = this@BoxoActivity.webViewClient
            with(settings) {
                javaScriptEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                databaseEnabled = true
                domStorageEnabled = true
                setSupportZoom(true)
                allowContentAccess = true
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = true
                // Removes the "; wv" token from the default user agent string.
                userAgentString = userAgentString.replace("; wv", "")
            }
            // Remote debugging of the page follows the host's debug flag.
            WebView.setWebContentsDebuggingEnabled(Boxo.config.isDebug)
            addJavascriptInterface(javascriptInterface, "AppboxoJs")
            setDownloadListener { url, userAgent, _, mimetype, _ ->
                try {
                    // A URL that cannot be parsed ends the listener without starting a download.
                    val uri = try {
                        Uri.parse(url)
                    } catch (_: Throwable) {
                        return@setDownloadListener
                    }
                    val fileName = try {
                        // A null path throws here, and the catch below turns that into a null file
                        // name.
                        val downloadPath = uri.path!!
                        val fileName = downloadPath.split("/").last()
                        // A last path segment that has no dot gets an extension from the MIME
                        // type. For example, "/files/report" with application/pdf becomes
                        // "report.pdf". getExtensionFromMimeType returns null for unknown types,
                        // and the template then inserts the text "null".
                        if (fileName.contains(".")) {
                            fileName
                        } else {
                            "$fileName.${
                                MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype)
                            }"
                        }
                    } catch (_: Throwable) {
                        null
                    }
                    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype)
                    // Used only when the file name could not be derived. It becomes
                    // "miniapp_file_" followed by the current time in milliseconds and the MIME
                    // extension.
                    val defaultFileName = "$MINIAPP_FILE_NAME_PREFIX${
                        System.currentTimeMillis()
                    }.$extension"
                    // The file is saved to the public Downloads folder, with a notification when
                    // it finishes. The page's user agent is sent so the server sees the same
                    // client.
                    val request = DownloadManager.Request(uri).apply {
                        setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS,
                            fileName ?: defaultFileName,
                        )
                        setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                        )
                        addRequestHeader("User-Agent", userAgent)
                    }
                    val downloadManager =
                        getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    downloadManager.enqueue(request)
                } catch (_: Throwable) {
                }
            }
            // Maintenance status always loads the maintenance page and ignores any saved state.
            if (viewModel.miniappSettings.status == Status.MAINTENANCE) {
                loadUrl(viewModel.miniappSettings.miniappInfo.maintenancePageUrl)
            } else {
                val state = Boxo.miniappStates[viewModel.appId]
                // An empty Bundle is treated the same as no saved state.
                if (state != null && !state.isEmpty) {
                    restoreState(state)
                } else {
                    loadUrl(viewModel.firstLaunchUrl())
                }
            }
        }
    }

    /**
     * The dialog uses the "context_menu" tag so that onSaveInstanceState can find it and dismiss
     * it.
     */
    private fun showMoreMenu() {
        val menuDialog = ContextMenuDialog(
            style = viewModel.miniappSettings.hostappInfo.menuStyle,
            settings = Boxo.config.permissionsPage,
            clearCacheEnabled = Boxo.config.showClearCache,
            aboutPageEnabled = Boxo.config.showAboutPage
        )
        menuDialog.onAboutClick = ShowAboutAction(menuDialog, this)
        menuDialog.onReloadClick = { reload() }
        menuDialog.onClearCacheClick = ClearCacheAndRecreateAction(this)
        menuDialog.onSettingsClick = OpenSettingsAction(this, menuDialog)
        menuDialog.show(supportFragmentManager, "context_menu")
    }

    /**
     * Does not touch the WebView directly. The view model's reload drives what happens next.
     */
    internal fun reload() {
        viewModel.reload()
    }

    /**
     * The storage and cookie scripts run in the current page before the history and the cache are
     * cleared. Passing true also clears the disk cache.
     */
    internal fun clearCache() {
        evaluateJavascript("window.localStorage.clear();")
        evaluateJavascript(jsFunctions.removeCookies)
        webView.clearHistory()
        webView.clearCache(true)
    }

    /**
     * Every script sent to the page goes through here, and no result callback is registered.
     */
    internal fun evaluateJavascript(funcBody: String) {
        webView.evaluateJavascript(funcBody, null)
    }

    /**
     * Child views inside the WebView mean a nested web view is open. The chrome client then
     * decides whether the back press was used. Without children, this returns false.
     */
    private fun backFromSecondWebView(): Boolean {
        if (webView.childCount != 0) {
            return webChromeClient.authWebViewBackPress()
        }
        return false
    }

    private fun initActionButtons() {
        // Any theme value other than LIGHT counts as dark.
        val isLight = viewModel.miniappSettings.actionButtonsTheme == ActionButtonTheme.LIGHT
        // The host's menuStyle string must match an enum name exactly. Anything else falls back to
        // default_.
        val style = try {
            ActionButton.Style.valueOf(viewModel.miniappSettings.hostappInfo.menuStyle)
        } catch (_: Throwable) {
            ActionButton.Style.default_
        }
        val actionButton = ActionButton(
            isLight = isLight,
            visible = true,
            style = style,
        )
        uiEvents.setActionButtons(actionButton)
        val miniapp = viewModel.miniapp
        // The top bar and the floating buttons get identical handlers, so both layouts behave the
        // same way.
        actionButtons.setOnMoreClickListener { showMoreMenu() }
        actionButtons.setOnCloseClickListener { closeMiniapp() }
        actionButtons.setOnCustomButtonClickListener(CustomButtonClickHandler(miniapp, this))
        floatingActionButtons.setOnMoreClickListener { showMoreMenu() }
        floatingActionButtons.setOnCloseClickListener { closeMiniapp() }
        floatingActionButtons.setOnCustomButtonClickListener(CustomButtonClickHandler(miniapp, this))
        // Hiding the custom item hides it on both button sets at once.
        miniapp.onHideCustomActionMenuItem = {
            actionButtons.hideCustomButton()
            floatingActionButtons.hideCustomButton()
        }
        miniapp.onShowCustomActionMenuItem = ShowCustomButtonsAction(miniapp, this)
    }

    private fun initNFC() {
        // Null on devices without NFC, and the reader enable and disable calls then do nothing.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this@BoxoActivity)
    }

    private fun enableNfcReader() {
        // Polls for NFC-A, B, F and V tags with no extra options. Reader mode is turned on again
        // on every resume.
        val readerFlags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V
        nfcAdapter?.enableReaderMode(this, this, readerFlags, null)
    }

    private fun disableNfcReader() {
        nfcAdapter?.disableReaderMode(this)
    }

    private fun readNdefRecord(record: NdefRecord): String {
        // Текстовые записи декодируются по байту статуса (UTF-8 или UTF-16),
        // URI-записи - через toUri(), остальные возвращаются как текст payload (UTF-8)
        var result: String
        // Any IndexOutOfBoundsException, such as from an empty payload or a language length that
        // exceeds the payload, falls back to the raw payload as UTF-8.
        try {
            when {
                record.tnf == NdefRecord.TNF_WELL_KNOWN -> {
                    result = when {
                        // A well-known record of the URI type is returned as its full URI. Any
                        // other well-known type is decoded as a Text record.
                        record.type.contentEquals(NdefRecord.RTD_URI) -> {
                            record.toUri().toString()
                        }

                        else -> {
                            val payload = record.payload
                            // Bit 7 of the status byte selects the charset. For example, a payload
                            // of 0x02 followed by "enHi" is UTF-8 with a language code length of
                            // 2.
                            val textEncoding =
                                if ((payload[0].toInt() and 0x80) == 0) Charsets.UTF_8 else Charsets.UTF_16
                            // The low six bits give the language code length. The text starts
                            // after that code, so the 0x02 example yields "Hi" from offset 3 with
                            // length 2.
                            val languageCodeLength = payload[0].toInt() and 0x3F
                            String(
                                payload,
                                languageCodeLength + 1,
                                payload.size - languageCodeLength - 1,
                                textEncoding,
                            )
                        }
                    }
                }

                else -> {
                    // A record that is not a well-known type returns its payload bytes decoded as
                    // UTF-8.
                    result = String(record.payload)
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            result = String(record.payload)
        }
        return result
    }

    /**
     * Holds the prefix for the file names that the download listener generates when it cannot
     * derive one from the URL.
     */
    companion object {
        private const val MINIAPP_FILE_NAME_PREFIX = "miniapp_file_"
    }
}
