package io.boxo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import io.boxo.R
import io.boxo.utils.extensions.toPx

/**
 * Holds a header (pull_layout_container) and the content; pulling the content down from its top
 * reveals the header, and a release past the header's height triggers state 1, keeping the header
 * shown until stop(). A release short of it goes back and triggers state 0.
 */
class PullToRefreshLayout @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

  private var header: View? = null
  private var content: View? = null
  private var pullListener: ((view: View, percent: Float?, offset: Float) -> Unit)? = null
  private var triggerListener: ((state: Int) -> Unit)? = null
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  private var startY = 0f
  private var pulling = false
  private var refreshing = false
  private var offset = 0f

  // Distance to pull, never less than 64 dp so a header not laid out yet still needs a real pull.
  private val threshold: Float
    get() = maxOf(header?.height ?: 0, 64.toPx).toFloat()

  override fun onFinishInflate() {
    super.onFinishInflate()
    header = findViewById(R.id.pull_layout_container)
    // The content is the last child that isn't the header.
    content = (0 until childCount).map { getChildAt(it) }.lastOrNull { it !== header }
  }

  fun setOnPullListener(listener: (view: View, percent: Float?, offset: Float) -> Unit) {
    pullListener = listener
  }

  fun setOnTriggerListener(listener: (state: Int) -> Unit) {
    triggerListener = listener
  }

  fun stop() {
    refreshing = false
    pulling = false
    // stop() fires no trigger. It only hides the header and allows new pulls.
    moveTo(0f)
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    // A relayout keeps the header hidden above by its own height, shifted down by the current
    // offset.
    header?.let { it.translationY = offset - it.height }
  }

  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    // While refreshing, no new pull can start until stop().
    if (!isEnabled || refreshing) return false
    when (ev.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        startY = ev.y
        pulling = false
      }
      MotionEvent.ACTION_MOVE -> pulling = pulling || startsPull(ev)
    }
    // Once a pull starts, intercepting takes the rest of the gesture away from the content.
    return pulling
  }

  override fun onTouchEvent(ev: MotionEvent): Boolean {
    if (!isEnabled || refreshing) return false
    when (ev.actionMasked) {
      MotionEvent.ACTION_DOWN -> startY = ev.y
      MotionEvent.ACTION_MOVE -> {
        pulling = pulling || startsPull(ev)
        // The finger distance is halved as drag resistance, so 200 px moves the content 100 px. It
        // never moves above its rest position.
        if (pulling) pull(((ev.y - startY) / 2).coerceAtLeast(0f))
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (pulling) release()
    }
    // Always returns true so move and up events keep arriving even when no child took the down.
    return true
  }

  // Only a downward move from the very top of the content starts a pull.
  private fun startsPull(ev: MotionEvent): Boolean =
    ev.y - startY > touchSlop && content?.canScrollVertically(-1) != true

  private fun pull(distance: Float) {
    moveTo(distance)
    // Only the percent is capped. For example, a threshold of 160 with distance 240 reports 1 and
    // 240.
    pullListener?.invoke(this, (distance / threshold).coerceAtMost(1f), distance)
  }

  private fun release() {
    pulling = false
    if (offset >= threshold) {
      refreshing = true
      // A pull past the threshold snaps back to exactly the threshold, keeping the header fully
      // shown.
      moveTo(threshold)
      triggerListener?.invoke(1)
    } else {
      moveTo(0f)
      triggerListener?.invoke(0)
    }
  }

  private fun moveTo(distance: Float) {
    offset = distance
    content?.translationY = distance
    header?.let { it.translationY = distance - it.height }
  }
}
