package io.boxo.ui.main

/** Init reload action */
internal class InitReloadAction(private val activity: BoxoActivity) : () -> Unit {

    /**
     * Only calls reload on the activity.
     */
    override operator fun invoke() = activity.reload()
}
