package io.boxo.ui.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.toColorInt
import androidx.core.view.isVisible
import io.boxo.R
import io.boxo.js.params.NavigationBar
import io.boxo.utils.extensions.changeStatusTheme

/**
 * The mini app's navigation bar; set() merges each update into the current bar, and the bar is
 * drawn once ready() has been called.
 */
class BoxoAppBar @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : Toolbar(context, attrs) {

  private var navigationBar = NavigationBar()
  private var statusBarColorListener: ((Int) -> Unit)? = null
  private var isFullscreen: Boolean = true
  private var isReady: Boolean = false
  private var scrolled: Float = 0f

  init {
    // Stays hidden until ready(), even while set() updates the bar.
    isVisible = false
  }

  fun init(contentView: View, isFullscreen: Boolean, defaultStatusBar: String) {
    this.isFullscreen = isFullscreen
    // The default colour only fills in when no update has set one yet.
    navigationBar = NavigationBar(statusBarColor = defaultStatusBar).merge(navigationBar)
    // Scrolling over the bar's height fades a transparent bar into its background colour.
    contentView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
      scrolled = if (height > 0) (scrollY.toFloat() / height).coerceIn(0f, 1f) else 1f
      // Only a bar that fades on scroll redraws here. For example, 60 px scrolled over a 120 px
      // bar gives a fade of 0.5. Before layout, the height is 0 and the bar counts as fully
      // scrolled.
      if (navigationBar.changeBackgroundOnScroll == true) apply()
    }
    apply()
  }

  fun ready() {
    isReady = true
    apply()
  }

  fun setStatusBarColor(listener: (Int) -> Unit) {
    statusBarColorListener = listener
  }

  fun set(update: NavigationBar) {
    navigationBar = navigationBar.merge(update)
    apply()
  }

  private fun apply() {
    val bar = navigationBar
    bar.statusBarColor?.color()?.let { color ->
      statusBarColorListener?.invoke(color)
      // Icons follow the painted colour; a fully transparent one keeps the activity's theme.
      if (Color.alpha(color) > 0) (context as? Activity)?.changeStatusTheme(color)
    }
    // The status bar colour is applied even before ready(). Everything below waits for it.
    if (!isReady) return
    // Without an explicit show, the bar is shown only outside fullscreen mode.
    isVisible = bar.show ?: !isFullscreen
    title = bar.title.orEmpty()
    if (bar.backButton == true) {
      // The icon is set only when absent, so repeated updates keep the existing drawable and only
      // retint it.
      if (navigationIcon == null) setNavigationIcon(R.drawable.boxo_ic_style_4_back)
    } else {
      navigationIcon = null
    }
    val background = bar.background?.color() ?: Color.WHITE
    val transparent = bar.isBackgroundTransparent == true
    // An opaque background is always fully shown. A transparent one either follows the scroll or
    // stays fully clear.
    val fade = when {
      !transparent -> 1f
      bar.changeBackgroundOnScroll == true -> scrolled
      else -> 0f
    }
    // The fade scales the colour's own alpha. For example, alpha 255 at fade 0.5 gives 127.
    setBackgroundColor(ColorUtils.setAlphaComponent(background, (Color.alpha(background) * fade).toInt()))
    val front = bar.frontColor?.color() ?: Color.BLACK
    val frontTransparent = bar.frontColorWhenTransparent?.color() ?: front
    // The front colour switches at half fade, when the background becomes the stronger of the two.
    val frontColor = if (fade < 0.5f) frontTransparent else front
    setTitleTextColor(frontColor)
    navigationIcon?.setTint(frontColor)
  }

  /**
   * An unparsable colour string gives null, so the defaults above apply instead of an exception.
   */
  private fun String.color(): Int? = runCatching { toColorInt() }.getOrNull()
}
