/*
 * Shows a full-screen, swipeable pager of image URLs taken from the "images" string-list extra,
 * with a back button and a "current/total" label. The adapter calls back whenever a page's image
 * loads, which sets the success flag. finish() turns that flag into RESULT_OK or RESULT_CANCELED,
 * so the caller learns whether any image was shown.
 */
package io.boxo.ui.gallery

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import io.boxo.R
import io.boxo.utils.UiConst
import io.boxo.utils.extensions.edgeToEdge
import io.boxo.utils.extensions.setMarginTop
import io.boxo.utils.extensions.setMiniappLocale

class GalleryActivity : Activity() {
    // Set once any image has loaded; decides the activity result.
    private var success = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.boxo_activity_gallery)
        edgeToEdge()
        val viewPager = findViewById<ViewPager2>(R.id.view_pager)
        val indicator = findViewById<TextView>(R.id.indicator)
        val backBtn = findViewById<View>(R.id.back_btn)
        backBtn.setMarginTop(UiConst.statusBarHeight)
        // A missing extra becomes an empty list, so the pager has no pages and the label reads
        // "1/0".
        val images = intent.getStringArrayListExtra("images").orEmpty()
        indicator.text = "1/" + images.size
        viewPager.adapter = GalleryViewPagerAdapter(images) { success = true }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Position is zero-based, so the third of five pages shows "3/5".
                indicator.text = (position + 1).toString() + "/" + images.size
            }
        })
        backBtn.setOnClickListener { finish() }
    }

    override fun attachBaseContext(newBase: Context) {
        setMiniappLocale()
        super.attachBaseContext(newBase)
    }

    override fun finish() {
        // The result is set here rather than in the click listener, so every route that ends in
        // finish() reports the same outcome.
        setResult(if (success) RESULT_OK else RESULT_CANCELED)
        super.finish()
    }
}
