/*
 * Connects UI requests from a web mini app to the native views of the hosting activity, and sends
 * user actions back to the page as JavaScript. Each overridden method takes a parsed parameter
 * object and updates a view bound from the activity layout. When a click or result follows, the
 * method builds a script through jsFunctions and passes it to evaluateJavascript. onCreate sets up
 * listeners and initial visibility, and ready later shows the bottom strip unless the app is
 * fullscreen. Camera consent is stored per app id in permissionsStorage.
 */
package io.boxo.events

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.view.isVisible

import io.boxo.R
import io.boxo.data.models.ActionButtonPosition
import io.boxo.data.storage.IBoxoPermissions
import io.boxo.js.JSFunctions
import io.boxo.js.events.IUIEvents
import io.boxo.js.params.ActionButton
import io.boxo.js.params.ActionSheet
import io.boxo.js.params.Alert
import io.boxo.js.params.NavigationBar
import io.boxo.js.params.PullToRefresh
import io.boxo.js.params.TabBar
import io.boxo.ui.dialog.show
import io.boxo.ui.dialog.BoxoPermissionDialog
import io.boxo.ui.dialog.LoadingDialog
import io.boxo.ui.dialog.Permission
import io.boxo.ui.main.BoxoActivity
import io.boxo.ui.main.BoxoViewModel
import io.boxo.ui.view.ActionButtonsView
import io.boxo.ui.view.BottomTabLayout
import io.boxo.ui.view.BoxoAppBar
import io.boxo.ui.view.FloatingActionButtonsView
import io.boxo.ui.view.PullToRefreshLayout
import io.boxo.utils.ActivityResultHelper
import io.boxo.utils.extensions.bindView

internal class UiEvents(
    private val activity: BoxoActivity,
    private val viewModel: BoxoViewModel,
    private val jsFunctions: JSFunctions,
    private val permissionsStorage: IBoxoPermissions,
    private val forResult: ActivityResultHelper,
    private val evaluateJavascript: (String) -> Unit,
) : IUIEvents {

    /**
     * Built on the first loadingIndicator call, so the dialog is never created if no loader is
     * requested.
     */
    private val loadingDialog: LoadingDialog by lazy { LoadingDialog(activity) }

    /**
     * These are delegated lookups of views in the activity layout, by resource id.
     */
    private val root: View by activity.bindView(R.id.root)
    private val bottomNav: BottomTabLayout by activity.bindView(R.id.bottom_nav)
    private val appBar: BoxoAppBar by activity.bindView(R.id.app_bar)
    private val statusBar: View by activity.bindView(R.id.status_bar)
    private val navStatusBar: View by activity.bindView(R.id.nav_status_bar)
    private val actionButtons: ActionButtonsView by activity.bindView(R.id.action_buttons)
    private val floatingActionButtons: FloatingActionButtonsView by activity.bindView(R.id.floating_action_buttons)
    private val pullLayout: PullToRefreshLayout by activity.bindView(R.id.pull_layout)
    private val pullContent: FrameLayout by activity.bindView(R.id.pull_layout_container)
    private val pullText: TextView by activity.bindView(R.id.pull_refresh_text)
    private val pullProgress: ProgressBar by activity.bindView(R.id.pull_refresh_progress)

    /**
     * Forwards a tab click to the page as the script that jsFunctions builds for that tab id.
     */
    private fun onClickTab(tabId: Int) {
        // post tab click
        val js = jsFunctions.getFunctionForTab(tabId)
        evaluateJavascript.invoke(js)
    }

    private fun openScanner() {
        forResult.openQrCodeReader {
            // A non-null scan string goes to the page as a result, and null is reported through
            // the failure function.
            if (it != null) {
                val js = jsFunctions.getFuncQRCodeReaderResult(it)
                evaluateJavascript.invoke(js)
            } else {
                val js = jsFunctions.getFuncQRCodeReaderFailed()
                evaluateJavascript.invoke(js)
            }
        }

        // Stores camera consent for this app, so later showQrCodeReader calls open the scanner
        // without the permission dialog.
        permissionsStorage.allowCameraPermission(viewModel.appId)
    }

    fun onCreate() {
        bottomNav.setTabClickListener(this::onClickTab)
        // Pull-to-refresh stays off until setPullToRefresh enables it, and the status bar view
        // takes whatever color the app bar reports.
        pullLayout.isEnabled = false
        appBar.setStatusBarColor { statusBar.setBackgroundColor(it) }
        navStatusBar.isVisible = false
    }

    fun ready() {
        // Fullscreen mini apps keep the bottom strip hidden.
        navStatusBar.isVisible = !viewModel.isFullscreen
        appBar.ready()
    }

    fun initAppbar(contentView: View) {

        // Posting runs the init on a later main-thread pass instead of during this call.
        appBar.post {
            appBar.init(contentView, viewModel.isFullscreen, viewModel.getDefaultStatusBar())
            appBar.setNavigationOnClickListener { activity.onBackPress() }
        }
    }

    override fun setTabBar(tabBar: TabBar) {
        bottomNav.set(tabBar)
        // The strip under the tabs follows the tab bar visibility that set just applied.
        navStatusBar.isVisible = bottomNav.isVisible
        // The color is applied only when options and background are both present; otherwise the
        // strip keeps its earlier color.
        tabBar.options?.background?.let {
            navStatusBar.setBackgroundColor(Color.parseColor(it))
        }
    }

    override fun setNavigationBar(navigationBar: NavigationBar) {
        appBar.set(navigationBar)
    }

    override fun setActionButtons(actionButton: ActionButton) {
        // Only one button container is used at a time, and the other is hidden so both never show.
        if (viewModel.miniappSettings.actionButtonPosition == ActionButtonPosition.FLOATING) {
            floatingActionButtons.set(actionButton)
            actionButtons.isVisible = false
        } else {
            actionButtons.set(actionButton)
            floatingActionButtons.isVisible = false
        }
    }

    override fun setPullToRefresh(data: PullToRefresh) {
        pullLayout.isEnabled = data.enabled
        // Any refresh in progress is reset before the new settings apply, including when refresh
        // is being turned off.
        pullLayout.stop()
        if (data.enabled) {
            if (data.backgroundColor.isNotBlank()) {
                // runCatching drops a color string that cannot be parsed, and the previous color
                // stays.
                runCatching {
                    pullContent.setBackgroundColor(Color.parseColor(data.backgroundColor))
                }
            }
            if (data.textColor.isNotBlank()) {
                runCatching {
                    val color = Color.parseColor(data.textColor)
                    pullText.setTextColor(color)
                    pullProgress.indeterminateTintList = ColorStateList.valueOf(color)
                }
            }
            // A null percent counts as 0. The release text shows only at exactly 1f, so 0.8 still
            // shows the pull text. Blank texts fall back to string resources.
            pullLayout.setOnPullListener { _, percent, _ ->
                pullProgress.isVisible = false
                pullText.setText(
                    if ((percent ?: 0f) != 1f) data.pullText.ifBlank { activity.getString(R.string.boxo_pull_refresh_pull) }
                    else data.releaseText.ifBlank { activity.getString(R.string.boxo_pull_refresh_release) }
                )
            }
            pullLayout.setOnTriggerListener {
                // Only trigger value 1 starts loading: the spinner shows and the page is told to
                // refresh. Other values are ignored.
                if (it == 1) {
                    pullProgress.isVisible = true
                    pullText.setText(data.loadingText.ifBlank { activity.getString(R.string.boxo_pull_refresh_loading) })
                    val js = jsFunctions.startPullToRefresh()
                    evaluateJavascript.invoke(js)
                }
            }
        }
    }

    override fun stopPullToRefresh() {
        pullLayout.stop()
    }

    override fun loadingIndicator(show: Boolean) {
        loadingDialog.show(show)
    }

    override fun showQrCodeReader() {
        if (permissionsStorage.hasCameraPermission(viewModel.appId)) {
            openScanner()
        } else {
            // Without stored consent the dialog asks first. OK opens the scanner, which then
            // stores consent, and dismiss reports a failure to the page.
            BoxoPermissionDialog(viewModel.miniappSettings, Permission.CAMERA)
                .setOnOkClickListener { openScanner() }
                .setOnDismissClickListener {
                    val js = jsFunctions.getFuncQRCodeReaderFailed()
                    evaluateJavascript.invoke(js)
                }
                .show(activity.supportFragmentManager, "dialog_permission")
        }
    }

    override fun showActionSheet(actionSheet: ActionSheet) {
        // The chosen item is sent back through actionSheetItemClick.
        actionSheet.show(activity) {
            val js = jsFunctions.actionSheetItemClick(it)
            evaluateJavascript.invoke(js)
        }
    }

    override fun showAlert(alert: Alert) {
        // Both the alert id and the pressed button are sent back to the page.
        alert.show(activity) { id, button ->
            val js = jsFunctions.alertButtonClick(id, button)
            evaluateJavascript.invoke(js)
        }
    }

    override fun showGallery(images: List<String>) {
        // Whatever the gallery callback returns is sent to the page as the show-images result.
        forResult.openImageGallery(images) {
            val js = jsFunctions.showImagesResult(it)
            evaluateJavascript.invoke(js)
        }
    }

    override fun setBackgroundColor(color: String) {
        root.setBackgroundColor(Color.parseColor(color))
    }

    override fun setStatusBarColor(color: String) {
        // Reuses the navigation bar setter, passing a NavigationBar built with only the status bar
        // color.
        appBar.set(NavigationBar(statusBarColor = color))
    }

}
