/*
 * Parses a JSON settings string into an immutable MiniappSettings holding status, branding, URL
 * whitelist, layout, theme, colors, and miniapp and hostapp details. toMiniappSettings reads every
 * field from one JSONObject. Most optional fields fall back to defaults through runCatching or opt
 * calls. status, webview_frame_size, colors, miniapp, hostapp and miniapp.required_fields are read
 * with get calls, so a missing one makes the whole parse throw.
 */
package io.boxo.data.models

import android.net.Uri
import org.json.JSONObject

class MiniappSettings(
    val status: Status,
    val brandingEnabled: Boolean,
    val disableUrlWhitelisting: Boolean,
    val whiteListedUrls: List<String>,
    private val webviewFrameSize: Int,
    val orientation: Int,
    val whiteLabel: Boolean,
    val actionButtonPosition: ActionButtonPosition,
    val actionButtonsTheme: ActionButtonTheme,
    val statusBarBackground: String,
    val colors: Colors,
    val isConsented : Boolean,
    val miniappInfo: MiniappInfo,
    val hostappInfo: HostappInfo,
    val script: String,
    val json: String
) {
    /**
     * True only when webview_frame_size was exactly 1; any other number gives false.
     */
    val isFullscreen: Boolean
        get() = webviewFrameSize == 1
}

fun String.toMiniappSettings(): MiniappSettings {
    val obj = JSONObject(this)

    // Unknown codes, such as 7 or -1, map to DISABLED rather than failing, but a missing status
    // key still throws.
    val status = when (obj.getInt("status")) {
        0 -> Status.VERIFIED
        1 -> Status.DISABLED
        2 -> Status.NOT_APPROVED
        3 -> Status.PENDING_VERIFICATION
        4 -> Status.NOT_INTEGRATION
        5 -> Status.MAINTENANCE
        else -> Status.DISABLED
    }

    // The key holds the inverse, so hide_branding true gives brandingEnabled false, and an absent
    // or unreadable key gives true.
    val brandingEnabled = obj.runCatching { getBoolean("hide_branding") }.getOrDefault(false).not()

    val disableUrlWhitelisting = obj.runCatching { getBoolean("disable_url_whitelisting") }.getOrDefault(false)

    // Each whitelisted url is stored both with and without the "www." prefix on its host
    val whiteListedUrls = obj.runCatching {
        val rawList = getJSONArray("white_listed_urls")
        val list = mutableListOf<String>()
        for (i in 0 until rawList.length()) {
            runCatching {
                val url = rawList.getString(i)
                // The inner runCatching lets a URL whose rewrite fails still be added as-is below,
                // while the outer one skips entries that cannot be read as strings.
                runCatching {
                    val uri = Uri.parse(url)
                    val host = uri.host
                    val normalizedAuthority = if (host != null && host.startsWith("www.")) host.substring(4) else "www.$host"
                    list.add(uri.buildUpon().authority(normalizedAuthority).build().toString())
                }
                // When the rewrite succeeds, the variant is added first and the raw URL follows
                // it.
                list.add(url)
            }
        }
        list
    }.getOrDefault(listOf())

    // Orientation defaults to 0 when the key is missing or unreadable.
    val orientation = obj.runCatching { getInt("orientation") }.getOrDefault(0)

    // Read with getInt, so a missing or non-numeric webview_frame_size throws instead of
    // defaulting.
    val webviewFrameSize = obj.getInt("webview_frame_size")

    // White is used when status_bar_background is missing or unreadable.
    val statusBarBackground = obj.runCatching { getString("status_bar_background") }.getOrDefault("#FFFFFF")

    val whiteLabel = obj.runCatching { getBoolean("white_label") }.getOrDefault(false)

    // optString returns an empty string for a missing key, so any value other than "light" selects
    // DARK.
    val actionButtonsTheme = when (obj.optString("action_button_theme")) {
        "light" -> ActionButtonTheme.LIGHT
        else -> ActionButtonTheme.DARK
    }

    // Likewise, only the exact string "floating" selects FLOATING, and everything else is FIXED.
    val actionButtonPosition = when (obj.optString("action_button_position")) {
        "floating" -> ActionButtonPosition.FLOATING
        else -> ActionButtonPosition.FIXED
    }


    // ---- colors ----
    val colorsObj = obj.getJSONObject("colors")
    val colors = Colors(
        primaryColor = colorsObj.optString("primary_color") ?: "",
        secondaryColor = colorsObj.optString("secondary_color") ?: "",
        tertiaryColor = colorsObj.optString("tertiary_color") ?: "",
    )

    // ---- miniapp ----
    val miniapp = obj.getJSONObject("miniapp")
    // A blank or missing dark_mode_logo falls back to the light logo, and a missing
    // required_fields array throws.
    val miniappInfo = MiniappInfo(
        name = miniapp.optString("name") ?: "",
        description = miniapp.optString("description") ?: "",
        logo = miniapp.optString("logo") ?: "",
        darkModeLogo = miniapp.optString("dark_mode_logo").takeIf { it.isNotBlank() }
            ?: miniapp.optString("logo") ?: "",
        url = miniapp.optString("url") ?: "",
        maintenancePageUrl = miniapp.runCatching { getString("maintenance_page_url") }.getOrDefault(""),
        requiredFields = miniapp.getJSONArray("required_fields").let { arr ->
            (0 until arr.length()).map { arr.getString(it) }
        },
        isShopboxo = miniapp.runCatching {getBoolean("is_shopboxo") }.getOrDefault(false)
    )

    // ---- hostapp ----
    val hostapp = obj.getJSONObject("hostapp")
    // Consent defaults to enabled when its key is absent, and the menu style defaults to
    // "default".
    val hostappInfo = HostappInfo(
        name = hostapp.optString("name") ?: "",
        logo = hostapp.optString("logo") ?: "",
        consentText = hostapp.optString("consent_text") ?: "",
        isConsentEnabled = hostapp.optBoolean("is_consent_enabled", true),
        menuStyle = hostapp.optString("menu_style", "default"),
    )

    // ---- top-level ----
    val isConsented = obj.optBoolean("is_consented", false)
    val script = obj.optString("script") ?: ""

    // json keeps the unparsed input string, so the full payload stays available beside the parsed
    // fields.
    return MiniappSettings(
        status = status,
        brandingEnabled = brandingEnabled,
        disableUrlWhitelisting = disableUrlWhitelisting,
        whiteListedUrls = whiteListedUrls,
        webviewFrameSize = webviewFrameSize,
        orientation = orientation,
        whiteLabel = whiteLabel,
        actionButtonPosition = actionButtonPosition,
        actionButtonsTheme = actionButtonsTheme,
        colors = colors,
        isConsented = isConsented,
        miniappInfo = miniappInfo,
        hostappInfo = hostappInfo,
        script = script,
        statusBarBackground = statusBarBackground,
        json = this
    )
}
