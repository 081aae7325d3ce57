package io.boxo.events

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun SystemEvents.share(url: String, filename: String, text: String) = withContext(Dispatchers.IO) {
    // With no url or filename, only the text is shared and nothing is downloaded.
    if (url.isBlank() || filename.isBlank()) {
        activity.startActivity(Intent.createChooser(Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
        }, "Share"))
    } else {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            showLoading()
        }

        val shareDir = File(activity.cacheDir, "boxo").run {
            if (!exists()) mkdir()
            this
        }
        val file = File(shareDir, filename)
        // The canonical path must lie inside shareDir, so a filename holding ".." or separators
        // cannot make the download write outside the cache subfolder.
        if (file.canonicalPath.startsWith(shareDir.canonicalPath + File.separator) && download(file, url)) {
            shareFile(text, file)
        }

        // Runs whether or not the download succeeded.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            loadingDialog.dismiss()
        }
    }
}
