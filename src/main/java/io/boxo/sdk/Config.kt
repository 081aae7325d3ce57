/*
 * Holds SDK settings that never change once built, and only the nested Builder creates them. Each
 * builder setter stores one value and returns the same builder, so calls chain. build() copies
 * every builder field into a new Config. toBuilder() goes the other way, seeding a fresh Builder
 * with the current values so a caller can change a few and build again. Defaults appear both on
 * constructor parameters and on builder fields, but build() passes every argument, so the
 * builder's values take effect.
 */
package io.boxo.sdk

import io.boxo.data.models.ConsentScreenConfig
import io.boxo.data.models.LocationRequestConfig
import io.boxo.data.models.ProgressBarColors
import io.boxo.data.models.SplashBackgroundColors

/**
 * The constructor is private, so only the nested Builder can create instances.
 */
class Config private constructor (
    val clientId: String = "",
    val userId: String = "",
    val isMultitaskMode: Boolean = false,
    val theme: Theme = Theme.SYSTEM,
    val isDebug: Boolean = false,
    val isStaging: Boolean = false,
    val isSandbox: Boolean = false,
    val permissionsPage: Boolean = true,
    val showClearCache: Boolean = true,
    val showAboutPage: Boolean = true,
    val miniappSettingsExpirationTime: Int = 60,
    val language: String = "en",
    val progressBarColors: ProgressBarColors?,
    val consentScreenConfig: ConsentScreenConfig,
    val locationRequestConfig: LocationRequestConfig,
    val splashBackgroundColors: SplashBackgroundColors?
) {
    /**
     * Stored as chosen; nothing here turns SYSTEM into a light or dark value.
     */
    enum class Theme {
        DARK,
        LIGHT,
        SYSTEM
    }

    class Builder {
        /**
         * Each field mirrors a Config property and starts at the same default the constructor
         * declares, so build() on a fresh Builder gives those defaults.
         */
        private var clientId = ""
        private var userId = ""
        private var isMultitaskMode = false
        private var isDebug = false
        private var isSandbox = false
        private var isStaging = false
        private var theme = Theme.SYSTEM
        private var permissionsPage = true
        private var showClearCache = true
        private var showAboutPage = true
        /**
         * There is no range check, so zero or negative values pass into Config unchanged.
         */
        private var miniappSettingsExpirationTime = 60
        private var language = "en"
        /**
         * Null means no custom colors. Only setProgressBarColors makes it non-null, and no setter
         * resets it.
         */
        private var progressBarColors: ProgressBarColors? = null
        /**
         * Each Builder creates its own default instances, replaced only through the matching
         * setter.
         */
        private var consentScreenConfig = ConsentScreenConfig()
        private var locationRequestConfig = LocationRequestConfig()
        private var splashBackgroundColors: SplashBackgroundColors? = null

        /**
         * Setters assign through apply and return this builder, so a later call for the same field
         * overwrites an earlier one.
         */
        fun setClientId(clientId: String) = apply { this.clientId = clientId }

        fun setUserId(id: String) = apply { userId = id }

        fun multitaskMode(enable: Boolean) = apply { isMultitaskMode = enable }

        fun setTheme(theme: Theme) = apply { this.theme = theme }

        fun debug(enable: Boolean) = apply { isDebug = enable }

        fun sandboxMode(enable: Boolean) = apply { isSandbox = enable }

        fun staging(flag: Boolean) = apply { isStaging = flag }

        fun permissionsPage(enable: Boolean) = apply { permissionsPage = enable }

        fun showClearCache(enable: Boolean) = apply { showClearCache = enable }

        fun showAboutPage(enable: Boolean) = apply { showAboutPage = enable }

        fun setMiniappSettingsExpirationTime(sec: Int) = apply { miniappSettingsExpirationTime = sec }

        fun setLanguage(language: String) = apply { this.language = language }

        /**
         * All four colors are always set together as light and dark pairs, so no single color can
         * be set alone.
         */
        fun setProgressBarColors(
            lightIndicator: Int,
            lightTrack: Int,
            darkIndicator: Int,
            darkTrack: Int
        ) = apply {
            progressBarColors = ProgressBarColors(
                lightIndicator = lightIndicator,
                lightTrack = lightTrack,
                darkIndicator = darkIndicator,
                darkTrack = darkTrack
            )
        }

        fun setConsentScreenConfig(config: ConsentScreenConfig) = apply {
            consentScreenConfig = config
        }

        fun setLocationRequestConfig(config: LocationRequestConfig) = apply {
            locationRequestConfig = config
        }

        /**
         * A SplashBackgroundColors object is created even when both arguments are null, so the
         * property becomes non-null anyway.
         */
        fun setSplashBackgroundColors(light: Int?, dark: Int?) = apply {
            splashBackgroundColors = SplashBackgroundColors(
                light = light,
                dark = dark
            )
        }

        /**
         * Every field is passed explicitly, so the constructor's own default values are never used
         * on this path.
         */
        fun build() = Config(
            clientId = clientId,
            userId = userId,
            isMultitaskMode = isMultitaskMode,
            theme = theme,
            isDebug = isDebug,
            isSandbox = isSandbox,
            isStaging = isStaging,
            permissionsPage = permissionsPage,
            showClearCache = showClearCache,
            showAboutPage = showAboutPage,
            miniappSettingsExpirationTime = miniappSettingsExpirationTime,
            language = language,
            progressBarColors = progressBarColors,
            consentScreenConfig = consentScreenConfig,
            locationRequestConfig = locationRequestConfig,
            splashBackgroundColors = splashBackgroundColors
        )
    }

    /**
     * The nested config objects move to the new builder by reference, because their setters only
     * assign.
     */
    fun toBuilder(): Builder = Builder()
        .setClientId(clientId)
        .setUserId(userId)
        .multitaskMode(isMultitaskMode)
        .setTheme(theme)
        .debug(isDebug)
        .sandboxMode(isSandbox)
        .staging(isStaging)
        .permissionsPage(permissionsPage)
        .showClearCache(showClearCache)
        .showAboutPage(showAboutPage)
        .setMiniappSettingsExpirationTime(miniappSettingsExpirationTime)
        .setLanguage(language)
        .setConsentScreenConfig(consentScreenConfig)
        .setLocationRequestConfig(locationRequestConfig)
        .also { builder ->
            progressBarColors?.let {
                // Applied only when present, because the setter takes plain ints and has no null
                // form, so absent colors keep the builder's null default.
                builder.setProgressBarColors(
                    it.lightIndicator, it.lightTrack,
                    it.darkIndicator, it.darkTrack
                )
            }
            // For example, a Config built with setSplashBackgroundColors(null, null) holds a
            // non-null object, so it is copied here and the new builder again holds two null
            // colors.
            splashBackgroundColors?.let {
                builder.setSplashBackgroundColors(
                    it.light,
                    it.dark
                )
            }
        }
}
