/*
 * Shows the configured custom action icon on both actionButtons and floatingActionButtons.
 */
package io.boxo.ui.main

import io.boxo.sdk.Miniapp

/** Show miniapp custom button */
internal class ShowCustomButtonsAction(
    private val miniapp: Miniapp,
    private val activity: BoxoActivity
) : () -> Unit {

    override fun invoke() {
        // Returns without showing anything when config or its icon is null.
        val resId = miniapp.config?.customActionMenuItemIcon ?: return
        activity.actionButtons.showCustomButton(resId)
        activity.floatingActionButtons.showCustomButton(resId)
    }
}
