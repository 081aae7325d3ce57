package io.boxo.ui.main

/** Reload and recreate activity action */
internal class ReloadAndRecreateAction(private val activity: BoxoActivity) : () -> Unit {

    override operator fun invoke() {
        // Reload comes before recreate so the new activity instance starts from the reloaded
        // state.
        activity.reload()
        activity.recreate()
    }
}
