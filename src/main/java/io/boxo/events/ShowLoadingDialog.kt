/*
 * Shows the loading dialog held by the given SystemEvents instance.
 */
package io.boxo.events

internal suspend fun showLoadingDialog(systemEvents: SystemEvents) = with(systemEvents) {
    loadingDialog.show()
}
