/*
 * Bottom-sheet consent screen that shows a miniapp's logo, name and required user fields, along
 * with the host app's consent text. Each text on it is resolved in order from the passed config,
 * then the global Boxo config, then a string resource, skipping blank values at each step. Any
 * cancel of the dialog, including the cancel button, calls cancelListener. The allow button calls
 * allowClickListener. Neither callback dismisses the sheet here. The listeners are read at tap
 * time, so the setters can be called before or after the sheet is shown.
 */
package io.boxo.ui.dialog

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.core.view.WindowCompat

import coil3.load

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import io.boxo.R
import io.boxo.data.models.ConsentScreenConfig
import io.boxo.data.models.MiniappSettings
import io.boxo.sdk.Boxo
import io.boxo.utils.UiConst
import io.boxo.utils.bindView
import io.boxo.utils.expanded
import io.boxo.utils.extensions.isDarkMode
import io.boxo.utils.extensions.setMarginBottom
import io.boxo.utils.extensions.toPx

internal class BoxoAuthRequestDialog(
    private val miniappSettings: MiniappSettings,
    private val config: ConsentScreenConfig
) : BottomSheetDialogFragment(R.layout.boxo_dialog_auth_base) {
    private val cancelButton by bindView<Button>(R.id.cancel_btn)
    private val miniappLogo by bindView<ImageView>(R.id.miniapp_logo)
    private val termsAndPolicy by bindView<TextView>(R.id.tv_terms_and_policy)
    private val allowButton by bindView<Button>(R.id.ok)
    private val messageTV by bindView<TextView>(R.id.message)
    private val descriptionTV by bindView<TextView>(R.id.description)
    private val userFieldsTV by bindView<TextView>(R.id.user_fields)
    private val userFieldsContainer by bindView<ViewGroup>(R.id.user_fields_container)

    /**
     * A null listener makes the matching action do nothing.
     */
    private var cancelListener: (() -> Unit)? = null
    private var allowClickListener: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // On show, the window is laid out edge to edge, so the sheet can draw under the system
        // bars. The cancel button's bottom margin below compensates for this.
        dialog.setOnShowListener { dialogInterface ->
            val window = (dialogInterface as BottomSheetDialog).window ?: return@setOnShowListener

            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val miniapp = miniappSettings.miniappInfo
        val hostapp = miniappSettings.hostappInfo

        val context = requireContext()
        // The logo is chosen by the current theme. A blank URL for that theme leaves the layout's
        // image, and there is no fallback to the other theme's logo.
        if (context.isDarkMode()) {
            if (miniapp.darkModeLogo.isNotBlank()) {
                miniappLogo.load(miniapp.darkModeLogo)
            }
        } else {
            if (miniapp.logo.isNotBlank()) {
                miniappLogo.load(miniapp.logo)
            }
        }
        // A "%@" placeholder becomes "%s" for String.format. For example, "Allow %@ access" with
        // name "Shop" gives "Allow Shop access". The template is given one argument, so it may
        // hold at most one placeholder.
        messageTV.text = String.format(
            config.title.ifBlank {
                Boxo.config.consentScreenConfig.title
            }.ifBlank {
                getString(R.string.boxo_auth_dialog_title)
            }.replace("%@", "%s"),
            miniapp.name
        )
        // This keeps the button clear of the navigation bar, which the sheet now overlaps: its
        // height plus 16.toPx.
        cancelButton.setMarginBottom(UiConst.navigationBarHeight + 16.toPx)

        // With no required fields, the generic description is used and the field list is hidden.
        if (miniapp.requiredFields.isEmpty()) {
            descriptionTV.text = config.noRequiredFieldsDescription.ifBlank {
                Boxo.config.consentScreenConfig.noRequiredFieldsDescription
            }.ifBlank {
                getString(R.string.boxo_auth_dialog_desc)
            }
            userFieldsContainer.visibility = View.GONE
        } else {
            descriptionTV.text = config.requiredFieldsDescription.ifBlank {
                Boxo.config.consentScreenConfig.requiredFieldsDescription
            }.ifBlank {
                getString(R.string.boxo_auth_dialog_desc_2)
            }
            userFieldsContainer.visibility = View.VISIBLE
            // Each field gets a bullet prefix and a trailing newline, and the final newline is
            // stripped. For example, ["name", "phone"] gives "●  name\n●  phone".
            userFieldsTV.text =
                miniapp.requiredFields.joinToString(
                    separator = "●  ",
                    prefix = "●  ",
                    transform = { it + "\n" }
                ).removeSuffix("\n")
        }

        // The LinkMovementMethod below is needed so links in the consent text can be tapped.
        termsAndPolicy.text = HtmlCompat.fromHtml(hostapp.consentText, HtmlCompat.FROM_HTML_MODE_COMPACT)
        termsAndPolicy.movementMethod = LinkMovementMethod.getInstance()

        cancelButton.text = config.cancelButtonTitle.ifBlank {
            Boxo.config.consentScreenConfig.cancelButtonTitle
        }.ifBlank {
            getString(R.string.boxo_login_cancel)
        }
        // cancel() is used here, not dismiss(), so the cancel listener below also runs for this
        // button.
        cancelButton.setOnClickListener {
            dialog?.cancel()
        }
        dialog?.setOnCancelListener {
            cancelListener?.invoke()
        }

        allowButton.text = config.allowButtonTitle.ifBlank {
            Boxo.config.consentScreenConfig.allowButtonTitle
        }.ifBlank {
            getString(R.string.boxo_login_allow)
        }
        // Tapping allow leaves the sheet open, so the listener's owner must close it.
        allowButton.setOnClickListener {
            allowClickListener?.invoke()
        }
        // Blank values, and color strings Color.parseColor can't parse, are skipped.
        if (miniappSettings.colors.primaryColor.isNotBlank()) runCatching {
            // For example, "#1E88E5" tints the button background. A failed parse keeps the
            // layout's tint.
            allowButton.backgroundTintList =
                ColorStateList.valueOf(Color.parseColor(miniappSettings.colors.primaryColor))
        }

        expanded()
    }

    /**
     * This replaces any earlier listener. The listener is called for every cancel, not only for
     * taps on the cancel button.
     */
    fun setOnCancelListener(listener: () -> Unit) {
        this.cancelListener = listener
    }

    /**
     * This replaces any earlier listener and runs on each tap of the allow button.
     */
    fun setOnAllowClickListener(listener: () -> Unit) {
        this.allowClickListener = listener
    }
}
