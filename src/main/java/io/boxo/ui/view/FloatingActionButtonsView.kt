package io.boxo.ui.view

import android.content.Context
import android.util.AttributeSet

/**
 * The action buttons shown over the content instead of in the fixed bar; used when the mini app's
 * settings ask for the floating position. All behaviour is ActionButtonsView's.
 */
class FloatingActionButtonsView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
) : ActionButtonsView(context, attrs, defStyleAttr)
