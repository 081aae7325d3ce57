/*
 * Holds the settings screen's state for one miniapp. Location and camera permissions and user-data
 * consent start from local permission storage, and consent is then refreshed from the network on
 * creation. The setters publish the new value through LiveData and persist it. Revoking consent
 * updates storage first and then the server.
 */
package io.boxo.ui.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.boxo.data.network.NetworkService
import io.boxo.data.storage.IBoxoPermissions
import io.boxo.data.storage.IBoxoStorage
import kotlinx.coroutines.launch

internal class MiniappSettingsViewModel(
    val appId: String,
    private val networkService: NetworkService,
    private val permissionStorage: IBoxoPermissions,
    private val storage: IBoxoStorage,
) : ViewModel() {
    /**
     * Defaults to true when no settings or host app info are stored for this app.
     */
    val isConsentEnabled = storage.getMiniappSettings(appId)?.hostappInfo?.isConsentEnabled ?: true
    val hasLocationPermission = MutableLiveData(permissionStorage.hasLocationPermission(appId))
    val hasCameraPermission = MutableLiveData(permissionStorage.hasCameraPermission(appId))
    val isUserDataConsented = MutableLiveData(permissionStorage.hasUserDataPermission(appId))

    init {
        getUserConsent()
    }

    private fun getUserConsent() {
        viewModelScope.launch {
            runCatching {
                networkService.getUserConsent(appId)
            }.onSuccess {
                // optBoolean gives false when the key is absent, so such a response counts as not
                // consented and is stored that way. A failed request is dropped, and the stored
                // value stays.
                val isConsented = it.optBoolean("is_consented")
                permissionStorage.allowUserDataPermission(appId, isConsented)
                isUserDataConsented.postValue(isConsented)
            }
        }
    }

    fun allowLocation(isAllowed: Boolean) {
        // postValue is asynchronous. The activity's observer later sets the switch with its
        // listener detached.
        hasLocationPermission.postValue(isAllowed)
        permissionStorage.allowLocationPermission(appId, isAllowed)
    }

    fun allowCamera(isAllowed: Boolean) {
        hasCameraPermission.postValue(isAllowed)
        permissionStorage.allowCameraPermission(appId, isAllowed)
    }

    fun revokeUserConsent() {
        viewModelScope.launch {
            // Local storage is cleared before the request, so consent stays revoked locally even
            // if the server call fails. The LiveData is set to false only after the call succeeds.
            permissionStorage.allowUserDataPermission(appId, false)
            runCatching {
                networkService.revokeUserConsent(appId)
            }.onSuccess { isUserDataConsented.postValue(false) }
        }
    }
}
