/*
 * Shows per-miniapp privacy switches for location, camera and user-data consent, keyed by the app
 * id passed in the launching intent. The activity builds its view model through the inner factory
 * and observes the view model's three LiveData values to set each switch. User toggles go back to
 * the view model, which persists them. Turning off user-data consent also sets an activity result
 * carrying a revoke flag.
 */
package io.boxo.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.isVisible
import io.boxo.R
import io.boxo.ServiceLocator
import io.boxo.sdk.Boxo
import io.boxo.sdk.Config
import io.boxo.utils.UiConst
import io.boxo.utils.extensions.bindView
import io.boxo.utils.extensions.darkStatusBar
import io.boxo.utils.extensions.edgeToEdge
import io.boxo.utils.extensions.lightStatusBar
import io.boxo.utils.extensions.setDefaultTheme
import io.boxo.utils.extensions.setMarginTop
import io.boxo.utils.extensions.setMiniappLocale
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

internal class MiniappSettingsActivity : AppCompatActivity() {
    /**
     * Read lazily on first use. A missing extra throws here, so the launching intent must carry
     * this key.
     */
    private val appId by lazy { intent.getStringExtra("boxo_app_id")!! }

    private val viewModel: MiniappSettingsViewModel by viewModels { ViewModelFactory() }

    private val appBar by bindView<View>(R.id.app_bar)
    private val backBtn by bindView<ImageButton>(R.id.back_button)
    private val userInfoSwitch by bindView<SwitchCompat>(R.id.user_info_switch)
    private val locationSwitch by bindView<SwitchCompat>(R.id.location_switch)
    private val cameraSwitch by bindView<SwitchCompat>(R.id.camera_switch)

    private fun setLocationCheckedChangeListener() {
        locationSwitch.setOnCheckedChangeListener { _, isChecked -> viewModel.allowLocation(isChecked) }
    }

    private fun setCameraCheckedChangeListener() {
        cameraSwitch.setOnCheckedChangeListener { _, isChecked -> viewModel.allowCamera(isChecked) }
    }

    /**
     * Only switching off does anything: it revokes consent and reports RESULT_OK with revoke set
     * to true to the caller. Switching on is ignored. The observer also disables the switch once
     * consent is false, so it cannot be turned back on from this screen.
     */
    private fun setUserDataCheckedChangeListener() {
        userInfoSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                viewModel.revokeUserConsent()
                Intent().apply { putExtra("revoke", true) }.also { setResult(RESULT_OK, it) }
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        setMiniappLocale()
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDefaultTheme(Boxo)
        setContentView(R.layout.boxo_activity_settings)
        edgeToEdge()
        // The light status bar is used only for a miniapp whose theme is LIGHT; an unknown app id
        // or any other theme gets the dark one.
        if (Boxo.getExistingMiniapp(appId)?.theme == Config.Theme.LIGHT) lightStatusBar()
        else darkStatusBar()
        // The layout is drawn edge to edge, so the app bar is pushed down by the status bar height
        // to sit below it.
        appBar.setMarginTop(UiConst.statusBarHeight)

        backBtn.setOnClickListener {
            finish()
        }

        // Each observer detaches the listener before setting isChecked and reattaches it
        // afterwards. Without this, a value coming from the view model would be sent back to it as
        // if the user had toggled it, and written to storage again.
        viewModel.hasLocationPermission.observe(this) {
            locationSwitch.apply {
                setOnCheckedChangeListener(null)
                isChecked = it
                setLocationCheckedChangeListener()
            }
        }

        viewModel.hasCameraPermission.observe(this) {
            cameraSwitch.apply {
                setOnCheckedChangeListener(null)
                isChecked = it
                setCameraCheckedChangeListener()
            }
        }

        userInfoSwitch.isVisible = viewModel.isConsentEnabled
        viewModel.isUserDataConsented.observe(this) {
            userInfoSwitch.apply {
                setOnCheckedChangeListener(null)
                isChecked = it
                // The switch is enabled only while consent is given: consent can be revoked here
                // but not granted.
                isEnabled = it
                setUserDataCheckedChangeListener()
            }
        }
    }

    inner class ViewModelFactory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            // A blank id closes the activity. create still returns a view model because it must
            // return a value.
            if (appId.isBlank()) finish()
            return MiniappSettingsViewModel(
                appId,
                ServiceLocator.networkService,
                ServiceLocator.permissions,
                ServiceLocator.storage
            ) as T
        }
    }
}
