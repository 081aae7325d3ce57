/*
 * Builds a BoxoViewModelFactory from the app id carried in the activity's intent.
 */
package io.boxo.ui.main

import androidx.lifecycle.ViewModelProvider

/** Factory provider */
internal class ViewModelFactoryProvider(private val activity: BoxoActivity) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        // A missing boxo_app_id extra becomes an empty string rather than null.
        val appId: String = activity.intent.getStringExtra("boxo_app_id") ?: ""
        return BoxoViewModelFactory(appId)
    }
}
