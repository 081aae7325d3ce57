/*
 * Carries out device-level requests from the web side: it reports system info back as a JavaScript
 * call, starts eSIM installation with fallbacks, queues public downloads and shares text or files.
 * To share a data: URL, it decodes the URL into a file under cacheDir/boxo. It then exposes that
 * file through a FileProvider URI with a read grant and a MIME type taken from its extension, and
 * sends it through a chooser. The location manager and loading dialog are built from the activity
 * on first use. download fetches a URL with OkHttp into a given file and reports success as a
 * Boolean.
 */
package io.boxo.events

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.telephony.euicc.EuiccManager
import android.util.Base64
import android.view.WindowManager
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import io.boxo.ServiceLocator
import io.boxo.js.JSFunctions
import io.boxo.js.events.ISystemEvents
import io.boxo.ui.dialog.LoadingDialog
import io.boxo.ui.main.BoxoActivity
import io.boxo.utils.Permissions
import io.boxo.utils.UiConst
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID

/**
 * Only getSystemInfo sends a result back, and it does so solely through evaluateJavascript with a
 * string built by jsFunctions.
 */
internal class SystemEvents(
    internal val activity: BoxoActivity,
    private val permissions: Permissions,
    private val jsFunctions: JSFunctions,
    private val evaluateJavascript: (String) -> Unit
) : ISystemEvents {

    private val locationManager by lazy {
        activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Built on first access, so the dialog is created only when showLoadingDialog or another
     * caller first touches it.
     */
    internal val loadingDialog by lazy {
        LoadingDialog(activity)
    }

    /**
     * Checks only the GPS provider; other location providers do not affect the result.
     */
    private fun isLocationEnabled(): Boolean {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * The EUICC service exists from API 28. runCatching and the safe cast turn a failed lookup or
     * a wrong type into null, and null reads as unsupported.
     */
    private fun isEsimSupported(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val euicc = runCatching {
                activity.getSystemService(Context.EUICC_SERVICE) as? EuiccManager
            }.getOrNull()
            euicc?.isEnabled == true
        } else false
    }

    /**
     * Tries the candidates in order and starts the first one that resolves. If none resolves,
     * nothing happens, and any exception is swallowed.
     */
    private fun openESimSettings() {
        try {
            val candidates = arrayOf(
                Intent("android.settings.ESIM_SETTINGS"),
                Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS),
                Intent(Settings.ACTION_WIRELESS_SETTINGS)
            )
            for (intent in candidates) {
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(intent)
                    return
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * The read grant lets the receiving app open the content URI. A blank text is left out of the
     * intent entirely.
     */
    internal fun shareFile(text: String, file: File) {
        val uri = getUriFromFile(file)
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, uri)
            if (text.isNotBlank()) {
                putExtra(Intent.EXTRA_TEXT, text)
            }
            type = getMimeTypeFromFile(file)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(intent, "Share"))
    }

    /**
     * Returns null unless the string starts with a data:<mime>;base64, header. For example,
     * "data:image/png;base64,..." gives mime image/png and extension png, so the file is written
     * as file_<uuid>.png under cacheDir/boxo.
     */
    private fun getFileFromBase64(base64: String): File? {
        val filename = "file_${UUID.randomUUID()}"
        val sanitized = filename.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val match = Regex("^data:([^;]+);base64,").find(base64) ?: return null
        // Lowercased so that a header such as IMAGE/PNG still maps to png; any unlisted type is
        // saved as bin.
        val mime = match.groupValues[1].lowercase(Locale.ROOT)
        val extension = when (mime) {
            "image/png" -> "png"
            "image/jpeg", "image/jpg" -> "jpg"
            "image/gif" -> "gif"
            "image/webp" -> "webp"
            "application/pdf" -> "pdf"
            "application/zip" -> "zip"
            "audio/mpeg" -> "mp3"
            "video/mp4" -> "mp4"
            else -> "bin"
        }
        // A failure to create the directory, to decode malformed base64 or to write the file
        // yields null.
        return runCatching {
            val baseFile = File(activity.cacheDir, "boxo").apply {
                if (!exists()) {
                    mkdir()
                }
            }
            val file = File(baseFile, "$sanitized.$extension")
            // The regex match above guarantees the marker is present, so this keeps only the
            // payload after the header.
            val bytes = Base64.decode(base64.substringAfter("base64,", base64), Base64.DEFAULT)
            FileOutputStream(file).use { it.write(bytes) }
            file
        }.getOrNull()
    }

    /**
     * The authority must match a provider declared for packageName + ".boxo.provider", and the
     * file must sit in a path that provider exposes; otherwise getUriForFile throws.
     */
    private fun getUriFromFile(file: File): Uri {
        return FileProvider.getUriForFile(
            activity, activity.packageName + ".boxo.provider", file
        )
    }

    /**
     * execute() blocks the calling thread, and the whole body is read into memory before it is
     * written. A non-success status or any exception returns false.
     */
    internal fun download(file: File, url: String): Boolean {
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return false
                FileOutputStream(file).use { it.write(response.body!!.bytes()) }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun getMimeTypeFromFile(file: File): String {
        return when (file.extension.lowercase(Locale.ROOT)) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "pdf" -> "application/pdf"
            "zip" -> "application/zip"
            "mp3" -> "audio/mpeg"
            "mp4" -> "video/mp4"
            "txt" -> "text/plain"
            else -> "*/*"
        }
    }

    override fun getSystemInfo(requestId: String) {
        val size = Point()
        val wm = activity.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealSize(size)
        // Puts the shorter side first so the result ignores rotation: a landscape 2400x1080 gives
        // screenWidth 1080 and screenHeight 2400.
        val (screenWidth, screenHeight) = if (size.y > size.x) {
            size.x to size.y
        } else {
            size.y to size.x
        }
        // Masks out the night bits, so an undefined night mode reports as light.
        val systemUiMode = when (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> "dark"
            else -> "light"
        }
        // The window sizes come from the system display metrics rather than the activity window,
        // and unlike the screen sizes they are not reordered by orientation.
        val sysInfo = mapOf(
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "pixelRatio" to Resources.getSystem().displayMetrics.density,
            "screenWidth" to screenWidth,
            "screenHeight" to screenHeight,
            "windowWidth" to Resources.getSystem().displayMetrics.widthPixels,
            "windowHeight" to Resources.getSystem().displayMetrics.heightPixels,
            "statusBarHeight" to UiConst.statusBarHeight,
            "navigationBarHeight" to UiConst.navigationBarHeight,
            "system" to "Android " + Build.VERSION.RELEASE,
            "platform" to "Android",
            "SDKVersion" to "1.39.1",
            "cameraAuthorized" to permissions.hasCameraPermission(),
            "locationAuthorized" to permissions.hasLocationPermission(),
            "locationEnabled" to isLocationEnabled(),
            "systemUiMode" to systemUiMode,
            "language" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 the configuration holds a locale list, and the first entry is the
                // primary language.
                activity.resources.configuration.locales[0].language
            } else {
                @Suppress("DEPRECATION")
                activity.resources.configuration.locale.language
            },
            "isSupportESim" to isEsimSupported()
        )
        // The requestId is passed along so the web side can match this reply to its request.
        evaluateJavascript(jsFunctions.getSystemInfo(requestId, sysInfo))
    }

    /**
     * Tries three routes in order. First it views the activation code in the package set on the
     * intent; if startActivity throws, it uses eSimInstallLauncher on API 30+ without the QR
     * scanner; otherwise it opens settings.
     */
    override fun installESim(activationCode: String) {
        if (!isEsimSupported()) {
            return
        }
        // Stored before any launch attempt, so the code stays set even when every route fails.
        ServiceLocator.eSimActivationCode = activationCode
        val launched = runCatching {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = activationCode.toUri()
                setPackage("com.google.android.euicc")
            }
            activity.startActivity(intent)
        }
        if (launched.isSuccess) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val intent = Intent(EuiccManager.ACTION_START_EUICC_ACTIVATION).apply {
                putExtra(EuiccManager.EXTRA_USE_QR_SCANNER, false)
            }
            activity.eSimInstallLauncher.launch(intent)
            return
        }
        openESimSettings()
    }

    /**
     * Saves the file to the public Downloads folder under the given filename and shows a
     * notification when it completes. Errors are dropped silently, and nothing is reported back to
     * JavaScript.
     */
    override fun downloadFile(url: String, filename: String) {
        runCatching {
            val request = DownloadManager.Request(url.toUri())
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            val downloadManager =
                activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
        }
    }

    /**
     * data: URLs are handled on the calling thread. Other URLs run in a coroutine tied to the
     * activity lifecycle, which is cancelled when the activity is destroyed.
     */
    override fun share(text: String, url: String, filename: String) {
        if (url.startsWith("data:")) {
            runCatching {
                // If decoding fails, nothing is shared.
                val file = getFileFromBase64(url) ?: return@runCatching
                shareFile(text, file)
            }.onFailure {
            }
        } else {
            // Text alone, or a remote file downloaded into the cache first, then shared
            activity.lifecycleScope.launch { shareUrl(url, filename, text) }
        }
    }
}
