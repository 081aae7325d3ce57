/*
 * Shows a bottom-sheet menu of mini-app actions (about, reload, clear cache, settings, report)
 * whose icons, visible rows and click callbacks are set by the host. The constructor values fix
 * the style and which optional rows appear, and the host assigns the public click lambdas.
 * onCreateDialog lets the window draw edge to edge once shown. onViewCreated then lifts the items
 * above the navigation bar, wires each row to close the sheet before running its callback, and
 * expands the sheet.
 */
package io.boxo.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.boxo.R
import io.boxo.utils.UiConst
import io.boxo.utils.bindView
import io.boxo.utils.expanded
import io.boxo.utils.extensions.toPx
import io.boxo.utils.extensions.setMarginBottom
import io.boxo.utils.extensions.show

internal class ContextMenuDialog(
    private val style: String,
    private val settings: Boolean,
    private val clearCacheEnabled: Boolean,
    private val aboutPageEnabled: Boolean,
) : BottomSheetDialogFragment() {

    private val aboutBtn: TextView by bindView(R.id.about_miniapp)
    private val reloadBtn: TextView by bindView(R.id.reload_miniapp)
    private val clearCacheBtn: TextView by bindView(R.id.clear_cache)
    private val settingsBtn: TextView by bindView(R.id.settings)
    private val reportBtn: TextView by bindView(R.id.report)
    private val itemsView: View by bindView(R.id.items_view)

    var onAboutClick: (() -> Unit)? = null
    var onReloadClick: (() -> Unit)? = null
    var onClearCacheClick: (() -> Unit)? = null
    var onSettingsClick: (() -> Unit)? = null
    var onReportClick: (() -> Unit)? = null

    private var onDismiss: (() -> Unit)? = null

    /**
     * Goes through the dialog's cancel path, so the cancel listener registered in onViewCreated
     * also runs; does nothing while no dialog exists.
     */
    private fun cancel() = dialog?.cancel()

    /**
     * Puts the drawable at the start side (left in LTR, right in RTL) at its intrinsic size and
     * clears the other three compound drawables.
     */
    private fun setDrawable(tv: TextView, res: Int) =
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(
            ContextCompat.getDrawable(requireContext(), res), null, null, null
        )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = inflater.inflate(R.layout.boxo_dialog_context_menu, container, false)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            setOnShowListener {
                window?.apply {
                    // With no layout limits and decor not fitting system windows, the sheet can
                    // extend under the system bars, which is why onViewCreated adds the navigation
                    // bar height as a bottom margin.
                    addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                    WindowCompat.setDecorFitsSystemWindows(this, false)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.setOnCancelListener { onDismiss?.invoke() }

        // Bottom margin is the navigation bar height plus 16 passed through toPx; for example, a
        // 48 px bar and 16 mapping to 32 px give an 80 px margin.
        itemsView.setMarginBottom(UiConst.navigationBarHeight + 16.toPx)

        // Only the exact string "style_1" swaps the icons; any other value keeps the layout's
        // default drawables, and the report row is never restyled.
        if (style == "style_1") {
            setDrawable(aboutBtn, R.drawable.boxo_menu_style1_ic_info)
            setDrawable(reloadBtn, R.drawable.boxo_menu_style1_ic_refresh)
            setDrawable(clearCacheBtn, R.drawable.boxo_menu_style1_ic_clear)
            setDrawable(settingsBtn, R.drawable.boxo_menu_style1_ic_settings)
        }

        // Every row cancels the sheet first and then runs its callback, so a null callback still
        // closes the menu.
        aboutBtn.setOnClickListener {
            cancel()
            onAboutClick?.invoke()
        }

        reloadBtn.setOnClickListener {
            cancel()
            onReloadClick?.invoke()
        }

        clearCacheBtn.setOnClickListener {
            cancel()
            onClearCacheClick?.invoke()
        }

        settingsBtn.setOnClickListener {
            cancel()
            onSettingsClick?.invoke()
        }

        reportBtn.setOnClickListener {
            cancel()
            onReportClick?.invoke()
        }

        // The reload and report rows have no flag and keep the visibility the layout gives them.
        settingsBtn.show(settings)
        clearCacheBtn.show(clearCacheEnabled)
        aboutBtn.show(aboutPageEnabled)

        expanded()
    }
}
