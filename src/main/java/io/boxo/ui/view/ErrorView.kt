/*
 * A FrameLayout that inflates its own error layout and shows one of several error messages with
 * retry and close buttons. Each public error method takes a title and text from string resources
 * and passes them to showError, which fills the texts and resets the retry button. Retry swaps the
 * button for a progress bar until the next error call.
 */
package io.boxo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import io.boxo.R
import io.boxo.utils.extensions.bindView
import io.boxo.utils.extensions.hide
import io.boxo.utils.extensions.show

/**
 * Encapsulation of various common error scenarios, each offering retry and close actions.
 */
class ErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private val errorTitle: TextView by bindView(R.id.error_title)
    private val errorDescription: TextView by bindView(R.id.error_description)
    private val boxoLogo: ImageView by bindView(R.id.boxo_logo)
    private val retryBtn: Button by bindView(R.id.error_retry_btn)
    private val closeBtn: Button by bindView(R.id.error_close_btn)
    private val retryProgressBar: ProgressBar by bindView(R.id.error_retry_progressbar)
    /**
     * Read only inside showError, so a change takes effect at the next error call.
     */
    var boxoLogoVisible: Boolean = false
    /**
     * A no-op default, so pressing close before setOnClose does nothing.
     */
    private var onClose: () -> Unit = {}

    init {
        // The buttons and texts come from this layout, so it is inflated before the close listener
        // is attached.
        inflate(context, R.layout.boxo_error_container, this)

        closeBtn.setOnClickListener {
            // Goes through the field, so a later setOnClose takes effect without rebinding the
            // listener.
            onClose()
        }
    }

    private fun showError(title: String, description: String, onRetry: () -> Unit) {
        errorTitle.text = title
        errorDescription.text = description
        show()
        retryBtn.show()
        retryProgressBar.hide()
        // Replaced on every showError call, so only the most recent onRetry runs.
        retryBtn.setOnClickListener {
            retryBtn.hide()
            retryProgressBar.show()
            onRetry()
        }
        boxoLogo.show(boxoLogoVisible)
    }

    fun setOnClose(onClose: () -> Unit) {
        this.onClose = onClose
    }

    fun defaultError(onRetry: () -> Unit) {
        val title = context.getString(R.string.boxo_error_view_default_error_title)
        val description = context.getString(R.string.boxo_error_view_default_error_text)
        showError(title, description, onRetry)
    }

    fun textError(text: String, onRetry: () -> Unit) {
        val title = context.getString(R.string.boxo_error_view_default_error_title)
        // Only the description is custom here; the title stays the default one.
        showError(title, text, onRetry)
    }

    fun noInternetError(onRetry: () -> Unit) {
        val title = context.getString(R.string.boxo_error_view_internet_error_title)
        val description = context.getString(R.string.boxo_error_view_internet_error_text)
        showError(title, description, onRetry)
    }

    fun miniappNotAvailableError(onRetry: () -> Unit) {
        val title = context.getString(R.string.boxo_error_view_miniapp_not_available_error_title)
        val description = context.getString(R.string.boxo_error_view_miniapp_not_available_error_text)
        showError(title, description, onRetry)
    }
}
