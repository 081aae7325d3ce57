/*
 * Serves mini app requests for settings, initial data, closing, and opening another mini app,
 * sending each answer back as a script through evaluateJavascript. openNewMiniapp reads its
 * options from a JSON object with defaults for missing keys and builds a MiniappConfig. It then
 * opens the target through a Miniapp that reuses the current mini app's listeners.
 */
package io.boxo.events

import io.boxo.data.models.Colors
import io.boxo.data.storage.IBoxoStorage
import io.boxo.js.JSFunctions
import io.boxo.js.events.IMiniappEvents
import io.boxo.sdk.Boxo
import io.boxo.sdk.Config
import io.boxo.sdk.Miniapp
import io.boxo.sdk.MiniappConfig
import io.boxo.ui.main.BoxoActivity
import io.boxo.ui.main.BoxoViewModel
import io.boxo.utils.toMap
import io.boxo.utils.toStringMap
import org.json.JSONObject

internal class MiniappEvents(
    private val activity: BoxoActivity,
    private val viewModel: BoxoViewModel,
    private val jsFunctions: JSFunctions,
    private val storage: IBoxoStorage,
    private val evaluateJavascript: (js: String) -> Unit,
    private val boxo: Boxo
) : IMiniappEvents {

    /**
     * Copies all six listeners of the current mini app onto the one being opened, so its custom,
     * auth, payment, lifecycle, URL and menu events reach the same host handlers.
     */
    private fun getMiniapp(appId: String): Miniapp {
        return boxo.getMiniapp(appId)
            .setCustomEventListener(listener = viewModel.miniapp.customEventListener)
            .setAuthListener(listener = viewModel.miniapp.authListener)
            .setPaymentEventListener(listener = viewModel.miniapp.paymentEventListener)
            .setLifecycleListener(listener = viewModel.miniapp.lifecycleListener)
            .setUrlChangeListener(listener = viewModel.miniapp.urlChangeListener)
            .setCustomActionMenuItemClickListener(listener = viewModel.miniapp.customActionMenuItemClickListener)
    }

    override fun getMiniappSettings(requestId: String) {
        evaluateJavascript(
            jsFunctions.getMiniAppSettings(
                requestId,
                viewModel.miniappSettings,
                viewModel.miniapp.config
            )
        )
    }

    override fun getInitialData(requestId: String) {
        // A missing token is sent as an empty string rather than null.
        val token = storage.getMiniappToken(viewModel.appId) ?: ""
        evaluateJavascript(jsFunctions.getInitialData(requestId, token, viewModel))
    }

    override fun closeMiniapp() {
        activity.closeMiniapp()
    }

    override fun openNewMiniapp(appId: String, json: JSONObject) {
        // Absent keys fall back to defaults: no data, no suffix, state saving and splash on, and
        // no extra params.
        val data = json.optJSONObject("data")?.toMap() ?: emptyMap()
        val urlSuffix = json.optString("url_suffix", "")
        val saveState = json.optBoolean("save_state", true)
        val isSplashEnabled = json.optBoolean("is_splash_enabled", true)
        val extraParams = json.optJSONObject("extra_params")?.toStringMap() ?: emptyMap()
        // Unlike the opt reads above, a present colors object needs all three keys: getString
        // throws JSONException for a missing one.
        val colors = json.optJSONObject("colors")?.run {

            val primaryColor = getString("primary_color")
            val secondaryColor = getString("secondary_color")
            val tertiaryColor = getString("tertiary_color")

            Colors(
                primaryColor,
                secondaryColor,
                tertiaryColor
            )
        }
        // Matching is exact: "dark" gives DARK, while "Dark", an absent key or any other value
        // gives SYSTEM.
        val theme = json.optString("theme").run {
            when (this) {
                "dark" -> Config.Theme.DARK
                "light" -> Config.Theme.LIGHT
                else -> Config.Theme.SYSTEM
            }
        }
        // The data is set on the Miniapp itself, while the other options go into its config.
        val miniapp = getMiniapp(appId).setData(data)
        val config = MiniappConfig.Builder()
            .setTheme(theme)
            .enableSplash(isSplashEnabled)
            .saveState(saveState)
            .apply {
                // setColors is called only when the JSON had a colors object.
                colors?.let { colors ->
                    setColors(
                        colors.primaryColor,
                        colors.secondaryColor,
                        colors.tertiaryColor
                    )
                }
                // Carries over the current mini app's custom menu icon, so the opened mini app
                // shows the same custom action item.
                viewModel.miniapp.config?.customActionMenuItemIcon?.let { setCustomActionMenuItem(it) }
                // Extra params and the suffix are passed even when empty.
                setExtraUrlParams(extraParams)
                setUrlSuffix(urlSuffix)
            }
            .build()
        // Opens the new mini app from the current activity with this config attached.
        miniapp.setConfig(config).open(activity)
    }
}
