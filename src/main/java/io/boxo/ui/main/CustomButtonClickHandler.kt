/*
 * Turns a view click into a call to the miniapp's custom action menu listener, passing the
 * activity and miniapp.
 */
package io.boxo.ui.main

import android.view.View

import io.boxo.sdk.Miniapp

/** Custom button click handler */
internal class CustomButtonClickHandler(
    private val miniapp: Miniapp,
    private val activity: BoxoActivity
) : (View) -> Unit {

    override operator fun invoke(view: View) {
        // With no listener set, the click is ignored, and the clicked view itself is never passed
        // on.
        miniapp.customActionMenuItemClickListener?.also { listener ->
            listener.onClick(activity, miniapp)
        }
    }
}
