package io.boxo.dbg

import android.widget.ImageView
import coil3.SingletonImageLoader
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.target
import io.boxo.BoxoTestHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class H5DebugTest {
    @Test
    fun load() {
        val app = BoxoTestHost.setUp()
        var done = false
        val iv = ImageView(app)
        SingletonImageLoader.get(app).enqueue(ImageRequest.Builder(app).data(BoxoTestHost.backend.baseUrl + "/logos/demo-shop.png")
            .listener(object : ImageRequest.Listener {
                override fun onError(request: ImageRequest, result: ErrorResult) { result.throwable.printStackTrace(System.out); done = true }
                override fun onSuccess(request: ImageRequest, result: SuccessResult) { println("H5DBG success " + result.image); done = true }
            }).size(100, 100).build())
        BoxoTestHost.waitUntil { done }
        println("H5DBG requests " + BoxoTestHost.backend.requests.map { it.path })
    }
}
