/*
 * Opens the miniapp settings screen through the activity's getMiniappSettingsResult launcher,
 * passing the current app id.
 */
package io.boxo.ui.main

import android.content.Intent

import io.boxo.ui.dialog.ContextMenuDialog
import io.boxo.ui.settings.MiniappSettingsActivity

/** Settings open action */
internal class OpenSettingsAction(
    private val activity: BoxoActivity,
    private val dialog: ContextMenuDialog
) : () -> Unit {

    /**
     * The intent is built from the dialog's context, and the id goes under boxo_app_id, the key
     * ViewModelFactoryProvider reads.
     */
    override operator fun invoke() = activity.getMiniappSettingsResult.launch(
        Intent(dialog.context, MiniappSettingsActivity::class.java)
            .putExtra("boxo_app_id", activity.viewModel.appId)
    )
}
