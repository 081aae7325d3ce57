/*
 * Turns a list of image URL strings into pager pages, one page per entry. Each page's layout holds
 * a PhotoView, a progress bar and a retry button. bind resets that state and queues an
 * asynchronous Coil load into the PhotoView. A failed load swaps the spinner for a retry button
 * that runs bind again. A successful load hides the spinner and calls the callback supplied by the
 * activity.
 */
package io.boxo.ui.gallery

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import coil3.SingletonImageLoader
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.crossfade
import coil3.request.target
import io.boxo.R
import io.boxo.ui.gallery.view.PhotoView

class GalleryViewPagerAdapter(private val items: List<String>, private val onLoadSuccess: () -> Unit) :
    RecyclerView.Adapter<GalleryViewPagerAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.boxo_item_gallery_image, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The adapter never changes items, so each position up to getItemCount() - 1 indexes a
        // valid entry.
        holder.bind(items[position])
    }


    @SuppressLint("SetTextI18n")
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val photoView: PhotoView = itemView.findViewById(R.id.photo_view)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progressbar)
        private val retryBtn: Button = itemView.findViewById(R.id.retry_btn)

        @SuppressLint("CheckResult")
        fun bind(url: String) {
            // Holders are recycled between pages, so a previous page's error state is cleared
            // before each load.
            progressBar.visibility = View.VISIBLE
            retryBtn.visibility = View.GONE
            // A blank URL starts no request, which leaves the spinner showing with no retry
            // offered.
            if (url.isBlank()) {
                return
            }
            // Inside apply, this is the view's context, which the builder and the singleton loader
            // both use.
            photoView.context.apply {
                val request = ImageRequest.Builder(this)
                    .data(url)
                    .crossfade(true)
                    .listener(object : ImageRequest.Listener {
                        override fun onStart(request: ImageRequest) {
                        }

                        override fun onCancel(request: ImageRequest) {
                        }

                        override fun onError(request: ImageRequest, result: ErrorResult) {
                            // Any exception from these view updates is caught and dropped, so a
                            // failed update does not crash the app.
                            runCatching {
                                progressBar.visibility = View.GONE
                                retryBtn.visibility = View.VISIBLE
                                retryBtn.setOnClickListener {
                                    // Retry runs bind again with the same URL, which shows the
                                    // spinner and queues a new request with a new listener.
                                    bind(url)
                                }
                            }
                        }

                        override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                            runCatching {
                                progressBar.visibility = View.GONE
                                // This runs on every successful load, including when a page is
                                // bound again after scrolling back. The activity's callback only
                                // ever sets its flag to true.
                                onLoadSuccess.invoke()
                            }
                        }
                    })
                    .target(photoView)
                    .build()
                // enqueue returns at once, and the listener reports the outcome later.
                SingletonImageLoader.get(this).enqueue(request)
            }
        }
    }
}
