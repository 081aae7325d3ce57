/*
 * Opens external URLs in a Chrome Custom Tab with the title hidden and the URL bar hiding on
 * scroll. Construction binds to the Chrome custom tabs service, and once it connects the client is
 * warmed up and a session is created for later launches to reuse. destroy releases the binding
 * that init made.
 */
package io.boxo.ui.main

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

internal class BoxoChromeCustomTab(private val context: Context) {
    private var client: CustomTabsClient? = null
    private var customTabsSession: CustomTabsSession? = null
    private val CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome"

    /**
     * Fills client and customTabsSession asynchronously after the bind in init, so both stay null
     * until the service connects.
     */
    private val customTabsServiceConnection = object : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(name: ComponentName, customTabsClient: CustomTabsClient) {
            client = customTabsClient
            client?.warmup(0L)
            customTabsSession = client?.newSession(null)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            client = null
        }
    }

    init {
        CustomTabsClient.bindCustomTabsService(context, CUSTOM_TAB_PACKAGE_NAME, customTabsServiceConnection)
    }

    fun openExternalPage(url: String) {
        // If the service has not connected yet, customTabsSession is still null and the tab is
        // built without a session.
        val customTabsBuilder = CustomTabsIntent.Builder(customTabsSession)

        customTabsBuilder.setUrlBarHidingEnabled(true)
        customTabsBuilder.setShowTitle(false)

        val customTabsIntent = customTabsBuilder.build()
        customTabsIntent.launchUrl(context, Uri.parse(url))
    }

    /**
     * Releases the binding made in init with the same context; call it when the owner is finished
     * with this object.
     */
    fun destroy() {
        context.unbindService(customTabsServiceConnection)
    }
}
