/*
 * Adapts a BoxoActivityResult into a three-argument function so results can be handed around as a
 * plain callback.
 */
package io.boxo.ui.main

import android.content.Intent

/** Forwards activity results to a BoxoActivityResult */
internal class DoOnActivityResultHandler(private val target: BoxoActivityResult) : (Int, Int, Intent?) -> Unit {

    override fun invoke(requestCode: Int, resultCode: Int, data: Intent?) {
        // Arguments are forwarded unchanged and in the same order.
        target.onActivityResult(requestCode, resultCode, data)
    }
}
