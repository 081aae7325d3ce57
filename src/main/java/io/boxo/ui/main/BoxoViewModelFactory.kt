/*
 * Supplies BoxoViewModel instances for one appId, wiring in the network service, storage,
 * permissions and context from ServiceLocator plus the Boxo singleton.
 */
package io.boxo.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import io.boxo.ServiceLocator
import io.boxo.sdk.Boxo

class BoxoViewModelFactory(private val appId: String) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // A blank appId fails with IllegalArgumentException when a model is first requested, not
        // when the factory is built.
        require(appId.isNotBlank()) {
            "appId must not be blank"
        }

        // Only BoxoViewModel is supported; any other requested class throws.
        return when (modelClass) {
            BoxoViewModel::class.java -> BoxoViewModel(
                appId = appId,
                networkService = ServiceLocator.networkService,
                storage = ServiceLocator.storage,
                permissions = ServiceLocator.permissions,
                boxo = Boxo,
                context = ServiceLocator.context
            ) as T
            else -> throw IllegalArgumentException("Unknown ViewModel class $modelClass")
        }
    }
}
