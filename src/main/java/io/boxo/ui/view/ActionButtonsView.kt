/*
 * Renders a row of close, more and optional custom buttons whose look, size, order and screen
 * corner come from a style name. set() merges the non-null fields of an ActionButton into isLight,
 * style and visible. A posted callback then applies one preset: it recomputes the stored sizes,
 * restyles dividers and icons, re-anchors the view inside a ConstraintLayout parent, reorders the
 * container's children and finally resizes. The size fields are shared state read by
 * updateContainerSize, which also runs after showCustomButton and hideCustomButton, so the
 * container width follows whether the custom button is visible. Click handlers can be attached at
 * any time, apart from styling.
 */
package io.boxo.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.graphics.toColorInt
import io.boxo.R
import io.boxo.js.params.ActionButton
import io.boxo.utils.extensions.addBackgroundCircleRipple
import io.boxo.utils.extensions.bindView
import io.boxo.utils.extensions.toPx
import io.boxo.utils.extensions.hide
import io.boxo.utils.extensions.setMargin
import io.boxo.utils.extensions.show

open class ActionButtonsView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

  private val moreBtn: ImageView by bindView(R.id.more_button)
  private val closeBtn: ImageView by bindView(R.id.close_button)
  private val customBtn: ImageView by bindView(R.id.custom_button)
  private val divider: View by bindView(R.id.divider)
  private val dividerCustomBtn: View by bindView(R.id.divider_custom_button)
  private val container: LinearLayout by bindView(R.id.container)

  private var closeClickListener: ((view: View) -> Unit)? = null
  private var moreClickListener: ((view: View) -> Unit)? = null
  private var customButtonClickListener: ((view: View) -> Unit)? = null

  /**
   * These are the preset inputs; set() overwrites each only when the matching ActionButton field
   * is non-null, so a partial update keeps earlier values.
   */
  private var isLight: Boolean = false
  private var style: String = "default"
  private var visible: Boolean = true
  /**
   * These are sizes in pixels: outer height, square button side, and container width without and
   * with the custom button. These starting values apply until set() runs setSizes.
   */
  private var cMainHeight: Int = 48.toPx
  private var cHeight: Int = 32.toPx
  private var cWidthWithCustomBtn: Int = 128.toPx
  private var cWidth: Int = 84.toPx

  init {
    init()
  }

  fun setOnMoreClickListener(listener: (view: View) -> Unit) {
    moreClickListener = listener
    // The lambda is wrapped in a View.OnClickListener that forwards the clicked view; calling this
    // again replaces the previous handler on the button.
    moreBtn.setOnClickListener(moreClickListener?.let { listener -> View.OnClickListener { listener(it) } })
  }

  fun setOnCloseClickListener(listener: (view: View) -> Unit) {
    closeClickListener = listener
    closeBtn.setOnClickListener(closeClickListener?.let { listener -> View.OnClickListener { listener(it) } })
  }

  fun setOnCustomButtonClickListener(listener: (view: View) -> Unit) {
    customButtonClickListener = listener
    customBtn.setOnClickListener(customButtonClickListener?.let { listener -> View.OnClickListener { listener(it) } })
  }

  fun showCustomButton(icon: Int) {
    // Visibility changes before updateContainerSize, because that method picks the wider container
    // width only when the custom button is VISIBLE.
    customBtn.setImageResource(icon)
    customBtn.show()
    dividerCustomBtn.show()
    updateContainerSize()
  }

  fun hideCustomButton() {
    customBtn.hide()
    dividerCustomBtn.hide()
    updateContainerSize()
  }

  fun set(actionButton: ActionButton) {
    actionButton.isLight?.let { isLight = it }
    actionButton.style?.name?.let { style = it }
    actionButton.visible?.let { visible = it }
    // Styling is deferred to the view's message queue, and the callback reads the fields when it
    // runs, so several quick set() calls each apply the latest merged state.
    post {
      // Unknown style names, including the initial "default", fall through to the else preset.
      when (style) {
        "style_2" -> {
          // With the more button enabled, 24 dp slots and 12 dp gaps give 24*2+12 = 60 dp, or
          // 24*3+12*2 = 96 dp with the custom button.
          setSizes(48, 24, 24, 12, true)
          transparentDivider(12)
          topRight()
          moreBtn.visibility = VISIBLE
          divider.visibility = VISIBLE

          moreBtn.setBackgroundResource(R.drawable.boxo_action_transparent_bg)
          closeBtn.setBackgroundResource(R.drawable.boxo_action_transparent_bg)
          customBtn.setBackgroundResource(R.drawable.boxo_action_transparent_bg)

          moreBtn.setImageResource(R.drawable.boxo_ic_style_2_more)
          closeBtn.setImageResource(R.drawable.boxo_ic_style_2_close)

          container.setBackgroundColor(Color.TRANSPARENT)
          buttonPaddings(0.toPx)

          iconColors(isLight,
            "#3F3D44".toColorInt(),
            "#3F3D44".toColorInt()
          )

          orderViewsForRightPosition()
          container.setMargin()
        }

        "style_3" -> {
          setSizes(48, 40, 40, 8, true)
          transparentDivider(8)
          topRight()
          moreBtn.visibility = VISIBLE
          divider.visibility = VISIBLE

          moreBtn.setBackgroundResource(R.drawable.boxo_action_transparent_bg)
          closeBtn.setBackgroundResource(R.drawable.boxo_action_transparent_bg)
          customBtn.setBackgroundResource(R.drawable.boxo_action_transparent_bg)

          moreBtn.setImageResource(R.drawable.boxo_ic_menu_dots)
          closeBtn.setImageResource(R.drawable.boxo_ic_cross)

          container.setBackgroundColor(Color.TRANSPARENT)
          buttonPaddings(10.toPx)

          iconColors(isLight,
            Color.BLACK,
            Color.BLACK
          )

          orderViewsForRightPosition()
          container.setMargin()
        }

        "style_4" -> {
          // This preset anchors to the top-left and hides the more button and its divider, so
          // setSizes counts no more button: 36 dp alone, 36*2+8 = 80 dp with the custom button.
          setSizes(64, 36, 36, 8, false)
          transparentDivider(8)
          topLeft(8)
          moreBtn.visibility = GONE
          divider.visibility = GONE

          closeBtn.setBackgroundResource(R.drawable.boxo_action_transparent_bg)
          customBtn.setBackgroundResource(R.drawable.boxo_action_transparent_bg)
          closeBtn.setImageResource(R.drawable.boxo_ic_style_4_back)

          container.setBackgroundColor(Color.TRANSPARENT)
          buttonPaddings(0.toPx)

          iconColors(isLight,
            "#373E4D".toColorInt(),
            "#373E4D".toColorInt()
          )

          orderViewsForLeftPosition()
          container.setMargin()
        }

        "style_5" -> {
          setSizes(48, 36, 36, 8, false)
          transparentDivider(8)
          topRight(8)
          moreBtn.visibility = GONE
          divider.visibility = GONE

          closeBtn.setBackgroundResource(R.drawable.boxo_action_transparent_bg)
          customBtn.setBackgroundResource(R.drawable.boxo_action_transparent_bg)
          closeBtn.setImageResource(R.drawable.boxo_ic_style_2_close)

          container.setBackgroundColor(Color.TRANSPARENT)

          buttonPaddings(4.toPx)

          iconColors(isLight,
            "#373E4D".toColorInt(),
            "#373E4D".toColorInt()
          )

          orderViewsForRightPosition()
          container.setMargin()
        }

        "style_1" -> {
          setSizes(72, 40, 40, 8, true)
          transparentDivider(8)
          topRight()
          moreBtn.visibility = VISIBLE
          divider.visibility = VISIBLE

          moreBtn.setBackgroundResource(R.drawable.boxo_menu_style1_bg)
          closeBtn.setBackgroundResource(R.drawable.boxo_menu_style1_bg)
          customBtn.setBackgroundResource(R.drawable.boxo_menu_style1_bg)

          moreBtn.setImageResource(R.drawable.boxo_ic_menu_dots)
          closeBtn.setImageResource(R.drawable.boxo_ic_cross)

          container.setBackgroundResource(0)

          buttonPaddings(10.toPx)

          iconColors(isLight,
            Color.BLACK,
            Color.BLACK
          )

          orderViewsForRightPosition()
          container.setMargin(4.toPx, right = 4.toPx)
        }

        else -> {
          // The default preset uses 41 dp slots with 1 dp dividers, giving 41*2+1 = 83 dp or
          // 41*3+1*2 = 125 dp of container width, while each button is 32 dp square.
          setSizes(48, 41, 32, 1, true)
          dividersForDefault()
          topRight()
          moreBtn.visibility = VISIBLE
          divider.visibility = VISIBLE

          moreBtn.addBackgroundCircleRipple()
          closeBtn.addBackgroundCircleRipple()
          customBtn.addBackgroundCircleRipple()

          moreBtn.setImageResource(R.drawable.boxo_ic_more)
          closeBtn.setImageResource(R.drawable.boxo_ic_close)

          // The container background picks the light or dark drawable from isLight.
          container.setBackgroundResource(
            if (isLight) R.drawable.boxo_ab_default_light
            else R.drawable.boxo_ab_default_dark
          )

          buttonPaddings(3.toPx)

          iconColors(isLight,
            Color.BLACK,
            Color.WHITE
          )

          orderViewsForRightPosition()
          container.setMargin()
        }
      }

      // Sizes are applied after the preset so the freshly computed values take effect; a false
      // visible then hides the whole view with GONE.
      updateContainerSize()

      visibility = if (visible) VISIBLE else GONE
    }
  }

  private fun setSizes(
    containerHeight: Int,
    buttonWidth: Int,
    buttonHeight: Int,
    dividerSize: Int,
    moreButtonEnabled: Boolean,
  ) {
    // Inputs are in dp and converted here. buttonWidth only feeds the container width, since
    // updateContainerSize makes each button a square of buttonHeight.
    cMainHeight = containerHeight.toPx
    cHeight = buttonHeight.toPx
    val moreBtnSize = if (moreButtonEnabled) (buttonWidth * 2) + dividerSize
    else buttonWidth
    cWidth = moreBtnSize.toPx
    cWidthWithCustomBtn = (
      if (moreButtonEnabled) (buttonWidth * 3) + (dividerSize * 2)
      else (buttonWidth * 2) + dividerSize
    ).toPx
  }

  private fun init() {
    View.inflate(context, R.layout.boxo_action_buttons, this)
  }

  private fun updateContainerSize() {
    // Sets heights and widths directly on the current layout params of this view, the container
    // and each of the three buttons.
    layoutParams.height = cMainHeight
    container.layoutParams.height = cHeight

    container.layoutParams.width = if (customBtn.visibility == VISIBLE) cWidthWithCustomBtn else cWidth
    changeSize(moreBtn, cHeight)
    changeSize(customBtn, cHeight)
    changeSize(closeBtn, cHeight)
  }

  /**
   * Size is in pixels; callers convert with toPx before passing it.
   */
  private fun buttonPaddings(size: Int) {
    moreBtn.setPadding(size, size, size, size)
    customBtn.setPadding(size, size, size, size)
    closeBtn.setPadding(size, size, size, size)
  }

  private fun changeSize(view: View, size: Int) {
    view.layoutParams.width = size
    view.layoutParams.height = size
  }

  private fun dividersForDefault() {
    divider.layoutParams.width = 1.toPx
    dividerCustomBtn.layoutParams.width = 1.toPx

    divider.setBackgroundResource(R.color.boxo_menu_divider_color)
    dividerCustomBtn.setBackgroundResource(R.color.boxo_menu_divider_color)
  }

  /**
   * The dividers become blank spacing here: size dp wide with their background removed.
   */
  private fun transparentDivider(size: Int) {
    divider.layoutParams.width = size.toPx
    dividerCustomBtn.layoutParams.width = size.toPx
    divider.setBackgroundResource(0)
    dividerCustomBtn.setBackgroundResource(0)
  }

  // pos 0 anchors the buttons to the parent's end, any other value to its start.
  @SuppressLint("RtlHardcoded")
  private fun changePosition(
    pos: Int,
    margin: Int,
  ) {
    // Without a ConstraintLayout parent the position is left unchanged.
    val layout = parent as? ConstraintLayout ?: return

    // Cloning keeps the parent's other constraints. The opposite side is cleared so the view is
    // pinned to one edge only, and margin is converted from dp.
    ConstraintSet().apply {
      clone(layout)
      connect(
        id,
        if (pos == 0) ConstraintSet.END else ConstraintSet.START,
        ConstraintSet.PARENT_ID,
        if (pos == 0) ConstraintSet.END else ConstraintSet.START,
        margin.toPx
      )
      clear(
        id,
        if (pos == 0) ConstraintSet.START else ConstraintSet.END
      )
    }.also {
      it.applyTo(layout)
    }
  }

  private fun topLeft(margin: Int) {
    changePosition(1, margin)
  }

  /**
   * The default gap to the parent's end is 14 dp.
   */
  private fun topRight(margin: Int = 14) {
    changePosition(0, margin)
  }

  private fun iconColors(
    isLight: Boolean,
    forLight: Int,
    forDark: Int,
  ) {
    // Only the more and close icons are tinted; the custom button keeps its image's own colors.
    if (isLight) {
      moreBtn.setColorFilter(forLight)
      closeBtn.setColorFilter(forLight)
    } else {
      moreBtn.setColorFilter(forDark)
      closeBtn.setColorFilter(forDark)
    }
  }

  private fun orderViewsForRightPosition() {
    // Children are removed first so the same views can be added back in a new order, since a view
    // that still has a parent cannot be added again. Close goes last, at the end edge.
    container.removeAllViews()
    container.addView(customBtn)
    container.addView(dividerCustomBtn)
    container.addView(moreBtn)
    container.addView(divider)
    container.addView(closeBtn)
  }

  private fun orderViewsForLeftPosition() {
    // This is the order for the left anchor: close comes first, next to the parent's start.
    container.removeAllViews()
    container.addView(closeBtn)
    container.addView(divider)
    container.addView(moreBtn)
    container.addView(customBtn)
    container.addView(dividerCustomBtn)
  }
}
