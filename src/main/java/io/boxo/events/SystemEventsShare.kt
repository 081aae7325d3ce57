/*
 * Shares content through the Android chooser: a blank url or filename sends plain text only,
 * otherwise the url is downloaded into a cache subfolder and shared as a file behind a loading
 * dialog.
 */
package io.boxo.events

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun SystemEvents.shareUrl(url: String, filename: String, text: String) = withContext(Dispatchers.IO) {
    if (url.isBlank() || filename.isBlank()) {
        activity.startActivity(Intent.createChooser(Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }, "Share"))
    } else {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            showLoadingDialog(this@shareUrl)
        }

        val shareDir = File(activity.cacheDir, "boxo").run {
            if (!exists()) mkdir()
            this
        }
        val file = File(shareDir, filename)
        // The canonical-path prefix check skips names such as "../x" that resolve outside
        // shareDir, so nothing is downloaded or shared for them.
        if (file.canonicalPath.startsWith(shareDir.canonicalPath + File.separator) && download(file, url)) {
            shareFile(text, file)
        }

        // The dialog is dismissed even when the path check or the download fails.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            loadingDialog.dismiss()
        }
    }
}
