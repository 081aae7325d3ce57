/*
 * A no-argument action that reloads the activity's webView when invoked.
 */
package io.boxo.ui.main

/** WebView reload action */
internal class ReloadWebViewAction(private val activity: BoxoActivity) : () -> Unit {

    override operator fun invoke() = activity.webView.reload()
}
