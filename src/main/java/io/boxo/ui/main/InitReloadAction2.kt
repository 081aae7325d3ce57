package io.boxo.ui.main

/** Init reload action */
internal class InitReloadAction2(private val activity: BoxoActivity) : () -> Unit {

    /**
     * Same effect as the other init reload actions; each only calls reload on the activity.
     */
    override operator fun invoke() = activity.reload()
}
