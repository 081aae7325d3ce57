/*
 * Extension helpers for activities. They set status bar icon contrast and edge-to-edge drawing,
 * apply the miniapp's night mode and locale, open the app settings or home screen, show a
 * two-button dialog and look up views lazily. changeStatusTheme ties the status bar helpers
 * together by choosing light or dark icons from a background color's luminance.
 */
package io.boxo.utils.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.WindowInsetsController
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat
import io.boxo.sdk.Boxo
import io.boxo.sdk.Config
import java.util.Locale
import kotlin.LazyThreadSafetyMode

fun Activity.lightStatusBar() {
    when {
        // From Android R on, the mask limits the change to the light-status-bar bit. On M through
        // Q the whole systemUiVisibility is overwritten, so any other flags are cleared. Below M,
        // dark icons are unavailable and only the fullscreen layout flag is set.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
            window.insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    )
            // This makes the status bar icons dark, thus visible, over a light background
        }
        else -> {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

fun Activity.darkStatusBar() {
    when {
        // Passing 0 with the light-status-bar mask clears only that bit and leaves other
        // appearance flags untouched.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
            // Unlike lightStatusBar, this keeps the existing flags, adds the fullscreen layout
            // flag and clears only the light-status-bar bit.
            window.decorView.systemUiVisibility = (
                    (window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                            and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                    )
            // This makes the status bar icons light, thus visible, over a dark background
        }
        else -> {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

fun Activity.edgeToEdge() {
    // With decor fitting off, content is laid out under the system bars, and the transparent bar
    // colors let it show through.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
}

fun AppCompatActivity.setDefaultTheme(boxo: Boxo) {
    // A missing extra becomes an empty id. A null miniapp or null theme, or any theme other than
    // DARK or LIGHT, falls through to following the system setting.
    val appId = intent.getStringExtra("boxo_app_id") ?: ""
    delegate.localNightMode = when (boxo.getExistingMiniapp(appId)?.theme) {
        Config.Theme.DARK -> AppCompatDelegate.MODE_NIGHT_YES
        Config.Theme.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }
}

fun Activity.setMiniappLocale() {
    val configuration = Configuration()
    // A blank configured language falls back to English. applyOverrideConfiguration must run
    // before the activity's resources are first used, or it throws.
    configuration.setLocale(Locale(Boxo.config.language.ifBlank { "en" }))
    applyOverrideConfiguration(configuration)
}

fun Activity.changeStatusTheme(color: Int) {
    // Dark backgrounds get light icons. Black has luminance 0.0 and goes to darkStatusBar; white
    // has 1.0 and goes to lightStatusBar.
    if (ColorUtils.calculateLuminance(color) < 0.5) {
        darkStatusBar()
    } else {
        lightStatusBar()
    }
}

fun Activity.openSettings(code: Int) {
    // Opens this app's details page in system settings; returning from it delivers the given code
    // to onActivityResult.
    startActivityForResult(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
            Uri.fromParts(
                "package", packageName, null
            )
        ), code
    )
}

fun Activity.goHome() {
    val startMain = Intent(Intent.ACTION_MAIN)
    startMain.addCategory(Intent.CATEGORY_HOME)
    // Brings up the launcher in its own task. This activity is not finished and stays in its back
    // stack.
    startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    startActivity(startMain)
}

fun Activity.showDialog(
    title: String? = null,
    message: String,
    negative: String? = null,
    positive: String? = null,
    onNegativeClick: (() -> Unit)? = null,
    onPositiveClick: (() -> Unit)? = null
) {
    val alertBuilder = AlertDialog.Builder(this)
    if (!title.isNullOrEmpty()) {
        alertBuilder.setTitle(title)
    }
    alertBuilder.setMessage(message)
    // Null labels fall back to the system Cancel and OK strings, so both buttons are always shown.
    alertBuilder.setNegativeButton(negative ?: getString(android.R.string.cancel)) { dialog, _ ->
        dialog.dismiss()
        onNegativeClick?.invoke()
    }
    alertBuilder.setPositiveButton(positive ?: getString(android.R.string.ok)) { dialog, _ ->
        dialog.dismiss()
        onPositiveClick?.invoke()
    }
    // Dismissing by back press or outside tap runs the negative callback, the same as the negative
    // button.
    alertBuilder.setOnCancelListener { onNegativeClick?.invoke() }
    alertBuilder.show()
}

/**
 * Only the night bits of uiMode are compared, so an undefined night mode counts as not dark.
 */
fun Context.isDarkMode(): Boolean =
    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

fun <ViewT : View> Activity.bindView(@IdRes idRes: Int): Lazy<ViewT> {
    // The first lookup result is cached without synchronization, so read it on the main thread and
    // only after the content view is set.
    return lazy(LazyThreadSafetyMode.NONE) { findViewById<ViewT>(idRes) }
}
