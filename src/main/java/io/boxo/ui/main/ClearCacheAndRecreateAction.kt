package io.boxo.ui.main

/** Clear cache and recreate activity action */
internal class ClearCacheAndRecreateAction(private val activity: BoxoActivity) : () -> Unit {

    override operator fun invoke() {
        // The cache is cleared first so the reload and the new instance do not reuse cached
        // content.
        activity.clearCache()
        activity.reload()
        activity.recreate()
    }
}
