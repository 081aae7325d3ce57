package io.boxo

import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// TEMPORARY (H2): inflates every layout under the project theme; deleted after use.
@RunWith(RobolectricTestRunner::class)
class H2InflateTmpTest {
    @Test
    fun inflateAll() {
        val c = Robolectric.buildActivity(FragmentActivity::class.java)
        c.get().setTheme(R.style.Theme_Boxo)
        val a = c.setup().get()
        val fails = mutableListOf<String>()
        for (f in R.layout::class.java.fields) {
            if (!f.name.startsWith("boxo_")) continue
            try {
                val parent = FrameLayout(a)
                a.setContentView(parent)
                val v = a.layoutInflater.inflate(f.getInt(null), parent, true)
                v.measure(1080, 1920); v.layout(0, 0, 1080, 1920)
                println("OK ${f.name}")
            } catch (t: Throwable) {
                fails += "${f.name}: $t / ${t.cause}"
                t.printStackTrace()
            }
        }
        if (fails.isNotEmpty()) throw AssertionError(fails.joinToString("\n"))
    }
}
