/*
 * Shows an error message in a bottom sheet with the mini app's logo and a single OK button. When
 * the sheet is shown, its window is set to draw edge to edge, so the OK button is pushed up by the
 * navigation bar height. OK cancels the dialog instead of dismissing it, so every cancel reaches
 * the callback stored by setOnCancelListener. That callback is read only when the cancel happens,
 * so it may be set at any time before then.
 */
package io.boxo.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.WindowCompat
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.boxo.R
import io.boxo.data.models.MiniappSettings
import io.boxo.utils.UiConst
import io.boxo.utils.bindView
import io.boxo.utils.extensions.isDarkMode
import io.boxo.utils.extensions.setMarginBottom
import io.boxo.utils.extensions.toPx

internal class BoxoErrorDialog(
    private val miniappSettings: MiniappSettings,
    private val message: String,
) : BottomSheetDialogFragment(R.layout.boxo_dialog_error) {

    private var cancelListener: (() -> Unit)? = null

    private val okButton by bindView<Button>(R.id.ok)
    private val messageTV by bindView<TextView>(R.id.message)
    private val logo by bindView<ImageView>(R.id.logo)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        (dialog as BottomSheetDialog).setOnShowListener { dialogInterface: DialogInterface ->
            val window = (dialogInterface as BottomSheetDialog).window ?: return@setOnShowListener
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val miniappInfo = miniappSettings.miniappInfo

        // The logo URL is chosen by the current theme; a blank URL starts no load and leaves
        // whatever image the layout supplies.
        if (requireContext().isDarkMode()) {
            if (miniappInfo.darkModeLogo.isNotBlank()) {
                SingletonImageLoader.get(logo.context).enqueue(
                    ImageRequest.Builder(logo.context)
                        .data(miniappInfo.darkModeLogo)
                        .target(logo)
                        .build()
                )
            }
        } else {
            if (miniappInfo.logo.isNotBlank()) {
                SingletonImageLoader.get(logo.context).enqueue(
                    ImageRequest.Builder(logo.context)
                        .data(miniappInfo.logo)
                        .target(logo)
                        .build()
                )
            }
        }
        // Because the window draws under the navigation bar, the bar height plus 16 dp keeps the
        // button clear of it.
        okButton.setMarginBottom(UiConst.navigationBarHeight + 16.toPx)
        messageTV.text = message
        okButton.setText(R.string.boxo_login_ok)

        // Installed here and read lazily, so a listener set after the view is created still runs
        // on any cancel, including the OK button's.
        dialog?.setOnCancelListener {
            cancelListener?.invoke()
        }

        okButton.setOnClickListener {
            // cancel rather than dismiss, so pressing OK goes through the cancel listener above.
            dialog?.cancel()
        }
    }

    fun setOnCancelListener(listener: () -> Unit) {
        this.cancelListener = listener
    }
}
