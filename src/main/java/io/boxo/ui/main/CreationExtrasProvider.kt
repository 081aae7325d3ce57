/*
 * Supplies ViewModel creation extras, preferring the given producer over the activity's defaults.
 */
package io.boxo.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/** CreationExtras provider */
internal class CreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {

    /**
     * When extrasProducer is null, defaultViewModelCreationExtras is returned; a non-null producer
     * runs again on every call.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
