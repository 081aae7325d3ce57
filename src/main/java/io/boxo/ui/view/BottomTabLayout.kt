/*
 * Shows a horizontal row of BottomTabItem children built from a TabBar. set() merges each update
 * into the stored bar and rebuilds the items only when the update carries a list. refresh() then
 * pushes the options, the active state and the badges to every item. A tab click records the new
 * active tab locally before it tells the listener.
 */
package io.boxo.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.graphics.toColorInt
import androidx.core.view.isVisible
import io.boxo.js.params.TabBar
import io.boxo.utils.extensions.toPx

/**
 * Bottom tab bar of the mini app; set() merges each update into the current bar and redraws it.
 */
class BottomTabLayout @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

  private var tabBar: TabBar? = null
  private var tabClickListener: ((tabId: Int) -> Unit)? = null
  private val borderPaint = Paint().apply { strokeWidth = 1.toPx.toFloat() }

  init {
    orientation = HORIZONTAL
    setWillNotDraw(false)
    // Stays hidden until an update sets show to true.
    isVisible = false
  }

  fun setTabClickListener(listener: (tabId: Int) -> Unit) {
    tabClickListener = listener
  }

  fun set(update: TabBar) {
    val bar = tabBar?.merge(update) ?: update
    tabBar = bar
    // Tabs are rebuilt only when the update brings a new list.
    if (update.list != null) {
      removeAllViews()
      bar.list?.forEach { tab ->
        addView(BottomTabItem.initView(context, tab) { onTabClick(it.getTabId()) })
      }
    }
    bar.options?.let { options ->
      options.background?.let { setBackgroundColor(it.toColorInt()) }
      // Light gray unless the options give a border colour.
      borderPaint.color = options.borderColor?.toColorInt() ?: Color.LTGRAY
    }
    refresh()
    isVisible = bar.show == true
  }

  private fun onTabClick(tabId: Int) {
    // The clicked tab is highlighted before the listener runs, so the highlight does not wait for
    // another set().
    tabBar = tabBar?.copy(activeTab = tabId)
    refresh()
    tabClickListener?.invoke(tabId)
  }

  private fun refresh() {
    val bar = tabBar ?: return
    for (i in 0 until childCount) {
      // Assumes every child is a BottomTabItem, which holds because set() adds nothing else.
      val item = getChildAt(i) as BottomTabItem
      bar.options?.let { item.setOptions(it) }
      item.setState(item.getTabId() == bar.activeTab)
      // Only the first badge with this tab id is shown.
      val badge = bar.badges?.firstOrNull { it.tabId == item.getTabId() }
      if (badge == null) item.hideBadge() else item.showBadge(badge)
    }
    invalidate()
  }

  override fun dispatchDraw(canvas: Canvas) {
    super.dispatchDraw(canvas)
    if (tabBar?.options?.hasBorder == true) {
      canvas.drawLine(0f, 0f, width.toFloat(), 0f, borderPaint)
    }
  }
}
