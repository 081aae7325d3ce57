/*
 * Exposes one page-callable entry point per mini-app bridge action and hands each raw body string,
 * unparsed, to the matching per-domain bridge object. This class keeps no state and does no
 * parsing, logging or threading itself. Page script calls methods marked @JavascriptInterface by
 * their Kotlin names, so renaming one changes what mini-apps must call. Android runs these calls
 * on a WebView background thread, not the main thread.
 */
package io.boxo.js.jsInterfaces

import android.webkit.JavascriptInterface

/**
 * The webview JavaScript interface exposing the mini-app bridge methods
 *
 * @property uiJsI The UI JS interface
 * @property miniappJsI The Miniapp JS interface
 * @property authJsI The Auth JS interface
 * @property transactionJsI The Transaction JS interface
 * @property customEventsJsI The Custom events JS interface
 * @property clipboardJsI The Clipboard JS interface
 * @property vibrationJsI The Vibration JS interface
 * @property storageJsI The Storage JS interface
 * @property locationJsI The Location JS interface
 * @property sensorJsI The Sensor JS interface
 * @property systemJsI The System JS interface
 * @property paymentEventsJsI The payment events JS interface
 */
internal class BoxoJsInterface(
    private val uiJsI: UiJsI,
    private val miniappJsI: MiniappJsI,
    private val authJsI: AuthJsI,
    private val transactionJsI: TransactionJsI,
    private val customEventsJsI: CustomEventsJsI,
    private val clipboardJsI: ClipboardJsI,
    private val vibrationJsI: VibrationJsI,
    private val storageJsI: StorageJsI,
    private val locationJsI: LocationJsI,
    private val sensorJsI: SensorJsI,
    private val systemJsI: SystemJsI,
    private val paymentEventsJsI: PaymentEventsJsI
) {

    /**
     * Without this annotation a public method cannot be reached from JavaScript on current Android
     * versions; every entry point below carries it for the same reason.
     */
    @JavascriptInterface
    fun AppBoxoWebAppGetMiniappSettings(body: String) {
        miniappJsI.getMiniappSettings(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppGetInitData(body: String) {
        // The exposed name says InitData, the delegate method is getInitData, and IMiniappEvents
        // uses getInitialData, so the names do not match across layers.
        miniappJsI.getInitData(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppCloseMiniApp(body: String) {
        // The body is forwarded even though IMiniappEvents.closeMiniapp takes no arguments.
        miniappJsI.closeMiniapp(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppOpenMiniApp(body: String) {
        miniappJsI.openMiniapp(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppCustomEvent(body: String) {
        customEventsJsI.customEvent(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppLogin(body: String) {
        authJsI.login(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppLogout(body: String) {
        authJsI.logout(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppPay(body: String) {
        // Payments enter as Pay and go to paymentEventsJsI.paymentEvent as the raw string.
        paymentEventsJsI.paymentEvent(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppTrack(body: String) {
        // The page name Track reaches transactionTrack on the transaction delegate.
        transactionJsI.transactionTrack(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppSetTabBar(body: String) {
        uiJsI.setTabBar(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppSetNavigationBar(body: String) {
        uiJsI.setNavigationBar(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppSetActionButton(body: String) {
        uiJsI.setActionButton(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppLoadingIndicator(body: String) {
        uiJsI.loadingIndicator(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppOpenQRCodeReader(body: String) {
        // The action is exposed as OpenQRCodeReader, while IUIEvents names it showQrCodeReader and
        // gives it no arguments.
        uiJsI.openQRCodeReader(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppShowActionSheet(body: String) {
        uiJsI.showActionSheet(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppShowAlert(body: String) {
        uiJsI.showAlert(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppShowImages(body: String) {
        // The action is exposed as ShowImages, whereas IUIEvents names its image method
        // showGallery.
        uiJsI.showImages(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppSetBackgroundColor(body: String) {
        uiJsI.setBackgroundColor(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppSetStatusBarColor(body: String) {
        uiJsI.setStatusBarColor(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppSetPullToRefresh(body: String) {
        uiJsI.setPullToRefresh(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStopPullToRefresh(body: String) {
        // The body is dropped here because stopPullToRefresh takes no argument, so nothing the
        // mini-app sends with this call reaches the delegate.
        uiJsI.stopPullToRefresh()
    }

    /**
     * Each storage call maps one to one to the storageJsI method with the same action name.
     */
    @JavascriptInterface
    fun AppBoxoWebAppStorageGet(body: String) {
        storageJsI.storageGet(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStorageGetKeys(body: String) {
        storageJsI.storageGetKeys(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStorageSet(body: String) {
        storageJsI.storageSet(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStorageRemove(body: String) {
        storageJsI.storageRemove(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStorageClear(body: String) {
        storageJsI.storageClear(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppVibrate(body: String) {
        // Vibrate goes to appVibrate on the vibration delegate.
        vibrationJsI.appVibrate(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppSetClipboard(body: String) {
        clipboardJsI.setClipboard(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppGetClipboard(body: String) {
        clipboardJsI.getClipboard(body)
    }

    /**
     * System info, download, share and eSIM calls all go to systemJsI with the body unparsed.
     */
    @JavascriptInterface
    fun AppBoxoWebAppGetSystemInfo(body: String) {
        systemJsI.getSystemInfo(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppDownloadFile(body: String) {
        systemJsI.downloadFile(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppShare(body: String) {
        systemJsI.share(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppEsimInstall(body: String) {
        // The action is exposed as EsimInstall and delegated to installESim.
        systemJsI.installESim(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppGetGeodata(body: String) {
        // The action is exposed as GetGeodata and delegated to getGeodata, while ILocationEvents
        // names the request getGeolocation.
        locationJsI.getGeodata(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppOpenLocation(body: String) {
        locationJsI.openLocation(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppChooseLocation(body: String) {
        locationJsI.chooseLocation(body)
    }

    /**
     * Each sensor has its own start and stop entry point; this class keeps no record of which
     * sensors are running, so each stop call is only forwarded.
     */
    @JavascriptInterface
    fun AppBoxoWebAppStartAccelerometer(body: String) {
        sensorJsI.startAccelerometer(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStopAccelerometer(body: String) {
        sensorJsI.stopAccelerometer(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStartGyroscope(body: String) {
        sensorJsI.startGyroscope(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStopGyroscope(body: String) {
        sensorJsI.stopGyroscope(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStartCompass(body: String) {
        sensorJsI.startCompass(body)
    }

    @JavascriptInterface
    fun AppBoxoWebAppStopCompass(body: String) {
        sensorJsI.stopCompass(body)
    }
}
