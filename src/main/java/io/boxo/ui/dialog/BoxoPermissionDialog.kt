/*
 * Asks the user to allow location or camera access in a bottom sheet whose logo and texts depend
 * on the requested permission. Location content is resolved in three steps: the per-dialog
 * LocationRequestConfig, then the global Boxo.config one, then bundled resources. Camera content
 * uses the mini app's theme-specific logo and name. OK calls the ok callback and then dismisses,
 * which does not fire the cancel listener. Skip, and any other cancel, reach the dismiss callback
 * through the dialog's cancel listener. Both callbacks are read at event time, so the chained
 * setters can be called before the sheet is shown.
 */
package io.boxo.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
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
import io.boxo.data.models.LocationRequestConfig
import io.boxo.data.models.MiniappSettings
import io.boxo.sdk.Boxo
import io.boxo.utils.UiConst
import io.boxo.utils.bindView
import io.boxo.utils.extensions.isDarkMode
import io.boxo.utils.extensions.setMarginBottom
import io.boxo.utils.extensions.toPx

/**
 * locationRequestConfig defaults to a fresh instance, so each blank field in it falls through to
 * the global configuration.
 */
internal class BoxoPermissionDialog(
    private val miniappSettings: MiniappSettings,
    private val permission: Permission,
    private val locationRequestConfig: LocationRequestConfig = LocationRequestConfig()
) : BottomSheetDialogFragment(R.layout.boxo_dialog_for_permission) {

    private var dismissClickListener: (() -> Unit)? = null
    private var okClickListener: (() -> Unit)? = null

    private val dismissButton by bindView<Button>(R.id.cancel_btn)
    private val okButton by bindView<Button>(R.id.ok)
    private val logoView by bindView<ImageView>(R.id.miniapp_logo)
    private val messageTV by bindView<TextView>(R.id.message)
    private val titleTV by bindView<TextView>(R.id.tv_title)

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

        when (permission) {
            Permission.LOCATION -> {
                // Typed Any? because the result is either a URL string or a drawable resource id;
                // for example, if the local and global logos are both blank, the result is
                // R.drawable.logo_location.
                val imageData: Any? =
                    locationRequestConfig.logo.ifBlank { Boxo.config.locationRequestConfig.logo }
                        .takeIf { it.isNotBlank() } ?: R.drawable.logo_location

                SingletonImageLoader.get(logoView.context).enqueue(
                    ImageRequest.Builder(logoView.context)
                        .data(imageData)
                        .target(logoView)
                        .build()
                )
                // Each location text uses the same fallback chain; for example, a local title ""
                // with a global title "Share location" displays "Share location", and if both are
                // blank the string resource is used.
                titleTV.text = locationRequestConfig.title.ifBlank { Boxo.config.locationRequestConfig.title }
                    .ifBlank {
                        requireContext().getString(R.string.boxo_sdk_permission_location_title)
                    }

                messageTV.text = locationRequestConfig.description
                    .ifBlank { Boxo.config.locationRequestConfig.description }
                    .ifBlank {
                        requireContext().getString(R.string.boxo_sdk_permission_location_text)
                    }

                okButton.text = locationRequestConfig.allowButton
                    .ifBlank { Boxo.config.locationRequestConfig.allowButton }
                    .ifBlank {
                        requireContext().getString(R.string.boxo_sdk_permission_location_allow)
                    }

                dismissButton.text = locationRequestConfig.skipButton
                    .ifBlank { Boxo.config.locationRequestConfig.skipButton }
                    .ifBlank {
                        requireContext().getString(R.string.boxo_skip_button)
                    }
            }

            // The camera branch sets only the logo, title and message, so both buttons keep the
            // text from the layout.
            Permission.CAMERA -> {

                if (requireContext().isDarkMode()) {
                    if (miniappInfo.darkModeLogo.isNotBlank()) {
                        SingletonImageLoader.get(logoView.context).enqueue(
                            ImageRequest.Builder(logoView.context)
                                .data(miniappInfo.darkModeLogo)
                                .target(logoView)
                                .build()
                        )
                    }
                } else {
                    if (miniappInfo.logo.isNotBlank()) {
                        SingletonImageLoader.get(logoView.context).enqueue(
                            ImageRequest.Builder(logoView.context)
                                .data(miniappInfo.logo)
                                .target(logoView)
                                .build()
                        )
                    }
                }

                titleTV.text = requireContext().getString(R.string.boxo_sdk_permission_camera_title)
                // The camera text resource is a format string, and the mini app name is
                // substituted through String.format.
                messageTV.text = requireContext()
                    .getString(R.string.boxo_sdk_permission_camera_text)
                    .format(miniappInfo.name)
            }
        }

        // The window draws under the navigation bar, so the skip button, the lowest control, is
        // lifted by the bar height plus 16 dp.
        dismissButton.setMarginBottom(UiConst.navigationBarHeight + 16.toPx)

        // Blank values, and values Color.parseColor cannot parse (for example "blue1"), skip
        // tinting.
        if (miniappSettings.colors.primaryColor.isNotBlank()) runCatching {
            // Both colours are parsed before either view is changed, so a parse failure leaves
            // both buttons untinted.
            okButton.backgroundTintList = ColorStateList.valueOf(
                Color.parseColor(miniappSettings.colors.primaryColor)
            )
            dismissButton.setTextColor(
                Color.parseColor(miniappSettings.colors.primaryColor)
            )
        }

        okButton.setOnClickListener {
            // The callback runs before dismiss(); dismiss does not trigger the cancel listener, so
            // OK never also reports a skip.
            okClickListener?.invoke()
            dismiss()
        }
        dismissButton.setOnClickListener {
            // Cancelling instead of dismissing routes the skip button through the same cancel
            // listener as any other cancel.
            dialog?.cancel()
        }
        dialog?.setOnCancelListener {
            dismissClickListener?.invoke()
        }
    }

    /**
     * Returns this so both callbacks can be set in one chain; an unset callback means the button
     * only closes the sheet.
     */
    fun setOnDismissClickListener(listener: () -> Unit): BoxoPermissionDialog {
        dismissClickListener = listener
        return this
    }

    fun setOnOkClickListener(listener: () -> Unit): BoxoPermissionDialog {
        okClickListener = listener
        return this
    }
}
