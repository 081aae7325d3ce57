/*
 * Shows one bottom-bar tab with an icon, a name and an optional badge, colored by whether it is
 * selected. initView inflates the tab layout, casts its root to this class and runs init. init
 * caches the child views, gives the tab an equal share of a horizontal row, sets the title and
 * click handler, and enqueues the icon load through Coil's shared image loader. setOptions only
 * stores colors that setState later applies, so it must run before setState for them to show.
 */
package io.boxo.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.toColorInt
import androidx.core.view.isGone
import androidx.core.view.isVisible
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.target
import io.boxo.R
import io.boxo.js.params.TabBar

class BottomTabItem @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {
  private var _tabId: Int = 0
  private var image: ImageView? = null
  private var title: TextView? = null
  private var badgeDot: View? = null
  private var badgeValue: TextView? = null

  private var activeColor: Int = Color.BLACK
  private var inactiveColor: Int = Color.GRAY

  private fun init(
    tab: TabBar.Tab,
    onClick: (tabView: BottomTabItem) -> Unit,
  ) {
    _tabId = tab.tabId

    image = findViewById(R.id.tab_icon)
    title = findViewById(R.id.tab_name)
    badgeDot = findViewById(R.id.tab_badge_dot)
    badgeValue = findViewById(R.id.tab_badge_value)

    // Zero width with weight 1 makes tabs in a horizontal LinearLayout split the row equally.
    layoutParams = LayoutParams(
      0,
      LayoutParams.WRAP_CONTENT,
      1f
    )

    title?.text = tab.tabName
    setOnClickListener { onClick(it as BottomTabItem) }

    // An empty icon string skips loading and leaves the layout's default image.
    if (tab.tabIcon.isNotEmpty()) image?.let { icon ->
      SingletonImageLoader.get(icon.context).enqueue(
        ImageRequest.Builder(icon.context)
          .data(tab.tabIcon)
          .target(icon)
          .build()
      )
    }
  }

  private fun enable() {
    title?.setTextColor(activeColor)
    image?.setColorFilter(activeColor)
  }

  private fun disable() {
    title?.setTextColor(inactiveColor)
    image?.setColorFilter(inactiveColor)
  }

  companion object {

    /**
     * The layout root must be a BottomTabItem, or the cast throws ClassCastException; it is
     * inflated with no parent.
     */
    fun initView(
      context: Context,
      tab: TabBar.Tab,
      onClick: (tab: BottomTabItem) -> Unit,
    ): BottomTabItem =
      (LayoutInflater.from(context)
        .inflate(R.layout.boxo_bottom_tab_item, null) as BottomTabItem)
        .apply { init(tab, onClick) }

  }

  fun getTabId(): Int =
    _tabId

  fun setOptions(options: TabBar.Options) {
    // Null options keep the previous color; toColorInt throws IllegalArgumentException on a string
    // it cannot parse.
    options.color?.let { inactiveColor = it.toColorInt() }
    options.selectedColor?.let { activeColor = it.toColorInt() }
  }

  fun setState(isSelected: Boolean) {
    if (isSelected) enable() else disable()
  }

  fun hideBadge() {
    badgeDot?.isGone = true
    badgeValue?.isGone = true
  }

  fun showBadge(badge: TabBar.Badge) {
    // A null or empty value shows a plain tinted dot; otherwise the labeled badge shows the value
    // with its own text color.
    if (badge.value.isNullOrEmpty()) {
      badgeDot?.isVisible = true
      badgeValue?.isGone = true
      badgeDot?.backgroundTintList = ColorStateList.valueOf(badge.background.toColorInt())
    } else {
      badgeDot?.isGone = true
      badgeValue?.apply {
        isVisible = true
        backgroundTintList = ColorStateList.valueOf(badge.background.toColorInt())
        setTextColor(badge.color.toColorInt())
        text = badge.value
      }
    }
  }

}
