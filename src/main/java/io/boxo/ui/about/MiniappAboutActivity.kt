/*
 * Shows a miniapp's about screen. It applies the theme and layout, reads the miniapp id from the
 * "boxo_app_id" intent extra, then looks up stored settings and their miniapp info. It fills in
 * the logo, name and description from that info. The locale is applied in attachBaseContext,
 * before the base context is attached.
 */
package io.boxo.ui.about

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import coil3.load

import io.boxo.R
import io.boxo.data.storage.BoxoStorage
import io.boxo.data.storage.IBoxoStorage
import io.boxo.sdk.Boxo
import io.boxo.utils.UiConst
import io.boxo.utils.extensions.bindView
import io.boxo.utils.extensions.darkStatusBar
import io.boxo.utils.extensions.edgeToEdge
import io.boxo.utils.extensions.isDarkMode
import io.boxo.utils.extensions.lightStatusBar
import io.boxo.utils.extensions.setDefaultTheme
import io.boxo.utils.extensions.setMarginTop
import io.boxo.utils.extensions.setMiniappLocale
import io.boxo.utils.extensions.show

internal class MiniappAboutActivity : AppCompatActivity() {
    /**
     * lazy defers building the storage until onCreate first uses it, after the activity instance
     * exists.
     */
    private val storage: IBoxoStorage by lazy { BoxoStorage(this@MiniappAboutActivity) }

    private val backBtn: View by bindView(R.id.back_btn)

    private val logo: ImageView by bindView(R.id.logo)

    private val miniappNameText: TextView by bindView(R.id.miniapp_name_text)
    private val miniappName: View by bindView(R.id.miniapp_name)
    private val companyNameText: View by bindView(R.id.company_name_text)
    private val companyName: View by bindView(R.id.company_name)
    private val descriptionText: TextView by bindView(R.id.description_text)
    private val description: View by bindView(R.id.description)
    private val companyWebsiteText: View by bindView(R.id.company_website_text)
    private val companyWebsite: View by bindView(R.id.company_website)
    private val privacyPolicyText: View by bindView(R.id.privacy_policy_text)
    private val privacyPolicy: View by bindView(R.id.privacy_policy)
    private val reportMiniapp: View by bindView(R.id.report_miniapp)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so any theme it sets is in place when the layout is
        // inflated.
        setDefaultTheme(Boxo)
        setContentView(R.layout.boxo_activity_about)
        edgeToEdge()

        // If the id, the settings or the info is missing, onCreate returns here. The layout stays
        // unfilled, and the back button listener below is never attached.
        val miniappId = intent.getStringExtra("boxo_app_id") ?: return
        val miniappSettings = storage.getMiniappSettings(miniappId) ?: return
        val miniappInfo = miniappSettings.miniappInfo ?: return

        // Dark mode loads darkModeLogo and light mode loads logo, each through Coil. A blank URL
        // skips loading, so the image view keeps its layout content.
        if (isDarkMode()) {
            darkStatusBar()
            if (miniappInfo.darkModeLogo.isNotBlank()) {
                logo.load(miniappInfo.darkModeLogo)
            }
        } else {
            lightStatusBar()
            if (miniappInfo.logo.isNotBlank()) {
                logo.load(miniappInfo.logo)
            }
        }

        // show gets whether the field is non-blank, but the text is assigned in both cases.
        miniappName.show(miniappInfo.name.isNotBlank())
        miniappNameText.text = miniappInfo.name
        description.show(miniappInfo.description.isNotBlank())
        descriptionText.text = miniappInfo.description

        backBtn.setOnClickListener { finish() }
        // Offset by the status bar height so the button sits below the status bar area.
        backBtn.setMarginTop(UiConst.statusBarHeight)
    }

    override fun attachBaseContext(newBase: Context) {
        // Called before super.attachBaseContext, which still gets newBase unchanged.
        setMiniappLocale()
        super.attachBaseContext(newBase)
    }
}
