/*
 * Exposes the activity's ViewModelStore as a function, reading it again on each call.
 */
package io.boxo.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/** ViewModelStore provider */
internal class ViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore = activity.viewModelStore
}
