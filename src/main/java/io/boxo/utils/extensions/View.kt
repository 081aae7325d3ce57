/*
 * Extension helpers for views: margin edits, fading visibility changes, lazy child lookup,
 * dp-to-px conversion and a borderless ripple background.
 */
package io.boxo.utils.extensions

import android.annotation.SuppressLint
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import kotlin.LazyThreadSafetyMode

fun View.setMarginTop(marginTop: Int) {
    // The cast throws if the parent's layout params don't carry margins. Reassigning layoutParams
    // triggers a new layout pass.
    val params = this.layoutParams as ViewGroup.MarginLayoutParams
    params.setMargins(
        params.leftMargin, marginTop, params.rightMargin, params.bottomMargin
    )
    this.layoutParams = params
}

fun View.setMarginBottom(marginBottom: Int) {
    val params = this.layoutParams as ViewGroup.MarginLayoutParams
    params.setMargins(
        params.leftMargin, params.topMargin, params.rightMargin, marginBottom
    )
    this.layoutParams = params
}

/**
 * Any side left unspecified is reset to 0, not kept.
 */
fun View.setMargin(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) {
    val params = this.layoutParams as ViewGroup.MarginLayoutParams
    params.setMargins(left, top, right, bottom)
    this.layoutParams = params
}

fun View.hide() {
    visibility = View.GONE
}

fun View.invisible() {
    // Fades out over 300 ms, then becomes INVISIBLE so the view keeps its layout space. The end
    // action runs for this fade alone, and not when a show() cancels it.
    animate().alpha(0f).setDuration(300).withEndAction {
        runCatching {
            visibility = View.INVISIBLE
        }
    }.start()
}

fun View.show() {
    if (visibility != View.VISIBLE) {
        // Alpha restarts from 0 only for a hidden view, so an already visible view doesn't
        // flicker. Starting a new animation cancels a pending fade-out.
        alpha = 0f
    }
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(300).start()
}

fun View.show(visible: Boolean) {
    // Switches instantly without fading; false means GONE, which frees the layout space.
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun <ViewT : View> View.bindView(@IdRes idRes: Int): Lazy<ViewT> {
    return lazy(LazyThreadSafetyMode.NONE) { findViewById(idRes) }
}

val Int.toPx: Int
    get() {
        val metrics = Resources.getSystem().displayMetrics
        // Uses the system density rather than the view's context and truncates. For example, 10 at
        // density 2.75 gives 27.
        return (this * metrics.density).toInt()
    }

@SuppressLint("ResourceType")
fun View.addBackgroundCircleRipple() {
    val outValue = TypedValue()
    // Passing true resolves references, so resourceId names the ripple drawable itself.
    context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
    setBackgroundResource(outValue.resourceId)
}
