/*
 * Starts the miniapp about screen from the context menu dialog and passes the current app id as
 * boxo_app_id.
 */
package io.boxo.ui.main

import android.content.Intent

import io.boxo.ui.about.MiniappAboutActivity
import io.boxo.ui.dialog.ContextMenuDialog

/** Show miniapp about activity */
internal class ShowAboutAction(private val dialog: ContextMenuDialog, private val activity: BoxoActivity) : () -> Unit {

    /**
     * This goes through dialog.startActivity rather than a result launcher, so no result is
     * handled here.
     */
    override fun invoke() = dialog.startActivity(
        Intent(dialog.context, MiniappAboutActivity::class.java)
            .putExtra("boxo_app_id", activity.viewModel.appId)
    )
}
