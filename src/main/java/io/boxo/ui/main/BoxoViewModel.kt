/*
 * Backs the screen that hosts one miniapp. On creation it looks up the miniapp by appId, starts
 * loading its settings on the IO dispatcher, routes the miniapp's auth-code callback into a login
 * request and reports a session start. Settings come from storage while fresh, or else from the
 * network, and their status becomes a SettingsState. Login results go into LoginState and add the
 * token to the miniapp's data. Getters read the loaded settings, falling back to stored settings
 * or defaults while the lateinit field is unset.
 */
package io.boxo.ui.main

import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.boxo.data.models.MiniappSettings
import io.boxo.data.models.Status
import io.boxo.data.network.NetworkService
import io.boxo.data.storage.IBoxoPermissions
import io.boxo.data.storage.IBoxoStorage
import io.boxo.sdk.Boxo
import io.boxo.sdk.Miniapp
import io.boxo.ui.main.states.LoginState
import io.boxo.ui.main.states.SettingsState
import io.boxo.utils.extensions.mutable
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class BoxoViewModel(
    val appId: String,
    internal val networkService: NetworkService,
    private val storage: IBoxoStorage,
    private val permissions: IBoxoPermissions,
    private val boxo: Boxo,
    internal val context: Context,
) : ViewModel() {

    val miniapp: Miniapp

    /**
     * Set only by loadMiniappSettings. Until that succeeds, it stays uninitialized, so readers
     * either check isInitialized or need settings loaded first.
     */
    lateinit var miniappSettings: MiniappSettings

    internal val loginState: LiveData<LoginState> = MutableLiveData()

    internal val settingsState: LiveData<SettingsState> = MutableLiveData()

    /**
     * Receives a message when no miniapp exists for appId.
     */
    internal val exit: LiveData<String> = MutableLiveData()

    /**
     * Miniapp reloading if true.
     */
    var isReloading = false

    /**
     * Time of the latest onResume, sent with the session end. It stays 0 if onResume never ran.
     */
    private var resumeDate: Long = 0
    private var startTime = System.currentTimeMillis()
    private var openedTime = System.currentTimeMillis()

    /**
     * Generated once per ViewModel and sent with both session start and session end, so the two
     * reports carry the same id.
     */
    private val sessionId = UUID.randomUUID().toString()

    var hasSettingsChanges: Boolean = false
        private set

    init {
        // With no existing miniapp, a placeholder with an empty appId is used and exit is
        // signalled. The rest of init still runs against that placeholder.
        miniapp = boxo.getExistingMiniapp(appId)
            ?: Miniapp("").also {
                exit.mutable().value = "Miniapp is null"
            }

        viewModelScope.launch(Dispatchers.IO) {
            loadMiniappSettings()
        }
        // Setting IDLE here is what lets the first login pass the state check and the non-null
        // read in login.
        loginState.mutable().value = LoginState.idle()

        miniapp.onGetAuthCode = {
            login(it)
        }
        sessionStart()
    }

    private fun login(authCode: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Only a login started from IDLE proceeds; success and error set it back to IDLE.
            if (loginState.value!!.state != LoginState.State.IDLE) return@launch
            loginState.mutable().postValue(LoginState.loading())
            val result = runCatching {
                networkService.login(appId, authCode, miniappSettings.miniappInfo.isShopboxo)
            }
            result.exceptionOrNull()?.let {
                boxo.logger.error(appId, it)
                withContext(Dispatchers.Main) {
                    handleLoginError(it)
                }
            }

            if (result.isSuccess) {
                result.getOrNull()?.let { token ->
                    permissions.allowUserDataPermission(appId, true)
                    withContext(Dispatchers.Main) {
                        // Copies the current data, or starts an empty map, and adds the token
                        // under appboxo_auth_token. Other entries are kept, and
                        // loadMiniappSettings later reads this key.
                        miniapp.data = (miniapp.data?.toMutableMap() ?: mutableMapOf()).apply {
                            this["appboxo_auth_token"] = token
                        }
                        handleLoginSuccess(token)
                    }
                }
            }
        }
    }

    /**
     * Failures are swallowed by runCatching, so a failed start report never reaches the UI.
     */
    private fun sessionStart(): Job = viewModelScope.launch(Dispatchers.IO) {
        runCatching {
            networkService.sendSessionStart(appId, sessionId, System.currentTimeMillis())
        }
    }

    /**
     * Maps the loaded settings' status to a SettingsState. MAINTENANCE counts as success only when
     * a maintenance page URL is present, and every other status reports not available.
     */
    private fun changeSettingsState() {
        when (miniappSettings.status) {
            Status.VERIFIED -> {
                // openedTime marks when usable settings arrived. openMiniappDuration measures
                // from startTime to this point.
                openedTime = System.currentTimeMillis()
                settingsState.mutable().postValue(SettingsState.success())
            }

            Status.MAINTENANCE -> {
                if (miniappSettings.miniappInfo.maintenancePageUrl.isNotBlank()) {
                    openedTime = System.currentTimeMillis()
                    settingsState.mutable().postValue(SettingsState.success())
                } else {
                    settingsState.mutable().postValue(SettingsState.notAvailableError())
                }
            }

            else -> settingsState.mutable().postValue(SettingsState.notAvailableError())
        }
    }

    private suspend fun loadMiniappSettings(isReload: Boolean = false) {
        settingsState.mutable().postValue(SettingsState.loading())

        val currentSettings = storage.getMiniappSettings(appId)
        val savedTime = storage.miniappSettingsSavedTime(appId)

        // The cache is used only on a normal load with stored settings younger than the configured
        // expiration, which is given in seconds. For example, an expiration of 3600 gives
        // 3,600,000 ms, so settings saved 600,000 ms ago are reused. A reload always fetches.
        if (
            !isReload &&
            currentSettings != null &&
            System.currentTimeMillis() - savedTime < (Boxo.config.miniappSettingsExpirationTime * 1000L)
        ) {
            miniappSettings = currentSettings
            changeSettingsState()
            return
        }

        // Uses the login token if one was stored in the miniapp data, otherwise an empty string.
        val token = miniapp.data?.get("appboxo_auth_token") as? String ?: ""

        val result = runCatching {
            networkService.getMiniappSettings(
                appId = miniapp.appId,
                token = token
            )
        }
        // On failure the previous miniappSettings value is kept, which may mean it stays
        // uninitialized.
        result.exceptionOrNull()?.let {
            boxo.logger.error(appId, it)
            withContext(Dispatchers.Main) {
                handleMiniappSettingsError(it)
            }
        }
        if (result.isSuccess) {
            result.getOrNull()?.let {
                miniappSettings = it
                // Saving also refreshes the saved time that the cache check above compares
                // against.
                storage.saveMiniappSettings(miniapp.appId, it)
                changeSettingsState()
                permissions.allowUserDataPermission(appId, it.isConsented)
            }
        }
    }

    val miniappLogo: String get() {
        return if (::miniappSettings.isInitialized) {
            miniappSettings.miniappInfo.logo
        } else {
            storage.getMiniappSettings(miniapp.appId)?.miniappInfo?.logo ?: ""
        }
    }

    val miniappLogoDarkMode: String get() {
        return if (::miniappSettings.isInitialized) {
            miniappSettings.miniappInfo.darkModeLogo
        } else {
            storage.getMiniappSettings(miniapp.appId)?.miniappInfo?.darkModeLogo ?: ""
        }
    }

    val boxoBrandingVisible: Boolean get() {
        return if (::miniappSettings.isInitialized) {
            miniappSettings.brandingEnabled
        } else {
            storage.getMiniappSettings(miniapp.appId)?.brandingEnabled ?: false
        }
    }

    /**
     * Unlike the other getters, this has no storage fallback and assumes fullscreen until settings
     * load.
     */
    val isFullscreen: Boolean get() {
        return if (::miniappSettings.isInitialized) {
            miniappSettings.isFullscreen
        } else {
            true
        }
    }

    /**
     * Reads the lateinit field directly, so callers need settings loaded first. The same holds for
     * screenOrientation.
     */
    private fun getMiniappUrl(): String {
        return miniappSettings.miniappInfo.url
    }

    // Settings orientation: 0 is portrait, 1 is landscape, anything else follows the user setting
    val screenOrientation: Int get() {
        return when (miniappSettings.orientation) {
            0 -> {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            1 -> {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            else -> {
                ActivityInfo.SCREEN_ORIENTATION_USER
            }
        }
    }

    fun getDefaultStatusBar(): String {
        return if (::miniappSettings.isInitialized) {
            miniappSettings.statusBarBackground
        } else {
            storage.getMiniappSettings(miniapp.appId)?.statusBarBackground ?: "#00FFFFFF"
        }
    }

    /**
     * Both times start at construction, so this is 0 until a usable status sets openedTime. A
     * reload moves startTime forward.
     */
    val openMiniappDuration: Long get() {
        return openedTime - startTime
    }

    /**
     * isReloading clears only after the fetch and the state update inside loadMiniappSettings
     * finish.
     */
    fun reload() {
        isReloading = true
        startTime = System.currentTimeMillis()
        viewModelScope.launch(Dispatchers.IO) {
            loadMiniappSettings(isReload = true)
            isReloading = false
        }
    }

    /**
     * Launched in a new MainScope rather than viewModelScope, so the report is not cancelled when
     * onCleared cancels viewModelScope.
     */
    fun sessionEnd(): Job = MainScope().launch(Dispatchers.IO) {
        runCatching {
            networkService.sendSessionEnd(appId, sessionId, resumeDate, System.currentTimeMillis())
        }
    }

    fun onResume() {
        resumeDate = System.currentTimeMillis()
        miniapp.lifecycleListener?.onResume(miniapp)
    }

    fun onPause() {
        miniapp.lifecycleListener?.onPause(miniapp)
    }

    fun onUserInteraction() {
        miniapp.lifecycleListener?.onUserInteraction(miniapp)
    }

    /**
     * A thrown error counts as false. The callback always runs on the main dispatcher.
     */
    fun transactionTrack(payload: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                networkService.sendTransactionEvent(appId, payload)
            }
            withContext(Dispatchers.Main) {
                onResult(result.getOrDefault(false))
            }
        }
    }

    fun firstLaunchUrl(): String {
        val urlSuffix = miniapp.config?.urlSuffix ?: ""
        // The suffix is joined to the settings URL by plain string concatenation before any extra
        // query parameters are added.
        return urlWithExtraParams(getMiniappUrl() + urlSuffix)
    }

    /**
     * A null url falls back to the settings URL. Extra params are appended as query parameters
     * through Uri.Builder, which adds them to any existing query, and with no params the url is
     * returned unchanged.
     */
    fun urlWithExtraParams(url: String?): String {
        val extraParams = miniapp.config?.extraParams
        return if (miniapp.config != null && !extraParams.isNullOrEmpty()) {
            val uriBuilder = Uri.parse(
                url ?: getMiniappUrl()
            ).buildUpon()
            extraParams.forEach { param ->
                uriBuilder.appendQueryParameter(param.key, param.value)
            }
            uriBuilder.build().toString()
        } else {
            url ?: getMiniappUrl()
        }
    }

    override fun onCleared() {
        miniapp.lifecycleListener?.onClose(miniapp)
        // The isClosing check avoids calling close again on a miniapp that is already closing.
        if (!miniapp.isClosing) miniapp.close()
        super.onCleared()
    }
}
