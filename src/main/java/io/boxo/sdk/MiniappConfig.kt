/*
 * Holds the display and loading options for one miniapp in an immutable object that can only be
 * built through the nested Builder, because the constructor is private. The Builder starts from
 * fixed defaults, and every setter returns the builder so calls can be chained. build copies the
 * builder's current values into a new config. buildUpon does the reverse: it loads this config's
 * values into a fresh Builder, so a caller can change a few options and build a modified copy.
 */
package io.boxo.sdk

import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import io.boxo.data.models.Colors
import io.boxo.data.models.PageAnimation

@Keep
class MiniappConfig private constructor(
    val colors: Colors?,
    val theme: Config.Theme?,
    val customActionMenuItemIcon: Int?,
    val extraParams: Map<String, String>,
    val urlSuffix: String,
    val isSplashEnabled: Boolean,
    val saveState: Boolean,
    val pageAnimation: PageAnimation,
    val noCacheKeys: List<String>
) {
    /**
     * Colors, theme and icon are only set when non-null, so otherwise the new builder keeps its
     * null defaults. Colors pass back through setColors, which makes a new Colors object from the
     * three strings.
     */
    fun buildUpon(): Builder = Builder().apply {
        colors?.let {
            setColors(it.primaryColor, it.secondaryColor, it.tertiaryColor)
        }
        theme?.let { setTheme(it) }
        customActionMenuItemIcon?.let { setCustomActionMenuItem(it) }
        setExtraUrlParams(extraParams)
        setUrlSuffix(urlSuffix)
        enableSplash(isSplashEnabled)
        saveState(saveState)
        pageAnimation(pageAnimation)
        noCacheLocalStorageKeys(noCacheKeys)
    }

    @Keep
    class Builder {
        private var colors: Colors? = null
        private var theme: Config.Theme? = null
        private var customActionMenuItemIcon: Int? = null
        private var extraParams: Map<String, String> = emptyMap()
        private var urlSuffix: String = ""
        /**
         * Defaults when not set: splash on, state saving off, bottom-to-top animation, and empty
         * params, suffix and key list.
         */
        private var isSplashEnabled: Boolean = true
        private var saveState: Boolean = false
        private var pageAnimation: PageAnimation = PageAnimation.BOTTOM_TO_TOP
        private var noCacheKeys: List<String> = listOf()

        /**
         * The three colour strings are stored as given; nothing here parses or checks them.
         */
        fun setColors(primaryColor: String, secondaryColor: String, tertiaryColor: String) =
            apply {
                colors = Colors(primaryColor, secondaryColor, tertiaryColor)
            }

        fun setTheme(theme: Config.Theme) = apply {
            this.theme = theme
        }

        fun setCustomActionMenuItem(@DrawableRes resId: Int) = apply {
            this.customActionMenuItemIcon = resId
        }

        fun setUrlSuffix(suffix: String) = apply {
            this.urlSuffix = suffix
        }

        fun setExtraUrlParams(params: Map<String, String>) = apply {
            this.extraParams = params
        }

        fun enableSplash(flag: Boolean) = apply {
            this.isSplashEnabled = flag
        }

        fun saveState(enable: Boolean) = apply {
            this.saveState = enable
        }

        fun pageAnimation(animation: PageAnimation) = apply {
            this.pageAnimation = animation
        }

        fun noCacheLocalStorageKeys(keys: List<String>) = apply {
            this.noCacheKeys = keys
        }

        /**
         * Each call builds a new config from the builder's current state, so one builder can
         * produce several configs.
         */
        fun build() = MiniappConfig(
            colors,
            theme,
            customActionMenuItemIcon,
            extraParams,
            urlSuffix,
            isSplashEnabled,
            saveState,
            pageAnimation,
            noCacheKeys
        )
    }
}
