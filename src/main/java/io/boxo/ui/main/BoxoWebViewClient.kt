/*
 * Sends a page's file-upload requests either to a camera-or-file dialog or straight to the system
 * picker, answers protected-media and geolocation permission requests, and hosts popup windows in
 * a child WebView laid over the page. All pickers report back through one launcher registered at
 * construction, whose single listener slot is overwritten by whichever picker launched last. Each
 * upload path ends by handing the WebView's filePathCallback either URIs or null. Popup state
 * lives in parentWebView and webViewForAuth, set by onCreateWindow and cleared by
 * closeWebViewForAuth, which the popup's own clients and authWebViewBackPress call.
 */
package io.boxo.ui.main

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider

import io.boxo.ui.dialog.ImageTypeDialog
import io.boxo.utils.Permissions
import io.boxo.utils.getWebUrl

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

abstract class BoxoWebViewClient(
    private val activity: BoxoActivity,
    private val permissions: Permissions
) : WebChromeClient() {

    /**
     * registerForActivityResult runs during construction, so AndroidX requires this client to be
     * built before the activity reaches STARTED, or it throws.
     */
    private var activityLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->
        activityListener?.let { it(result) }
    }
    /**
     * Holds the handler for the pending launch only; a new launch replaces it, and it is not
     * cleared after it fires.
     */
    private var activityListener: ((result: ActivityResult) -> Unit)? = null

    /**
     * Every dialog outcome answers the callback: file choice, camera (after a permission request
     * if needed), or dismissal with null.
     */
    private fun showMediaCaptureOrFilePicker(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ) {
        val dialog = ImageTypeDialog()
        dialog.onFileClick = {
            openFilePicker(filePathCallback, fileChooserParams)
        }
        dialog.onCameraClick = {
            if (permissions.hasCameraPermission()) {
                openImageCapturePicker(filePathCallback)
            } else {
                // The first lambda continues to the camera; the other two answer null so the page
                // is not left waiting for a file.
                permissions.camera(activity,
                    { openImageCapturePicker(filePathCallback) },
                    { filePathCallback.onReceiveValue(null) },
                    { filePathCallback.onReceiveValue(null) })
            }
        }
        dialog.onDismiss = {
            filePathCallback.onReceiveValue(null)
        }
        dialog.show(activity.supportFragmentManager, "dialog_file")
    }

    internal fun openImageCapturePicker(filePathCallback: ValueCallback<Array<Uri>>) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val uri: Uri
        // If the temp file or its content URI cannot be made, the page gets null and the camera is
        // never launched.
        try {
            uri = createImageFileUri()
        } catch (e: Exception) {
            filePathCallback.onReceiveValue(null)
            return
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // With EXTRA_OUTPUT the camera writes into the file at uri and returns no data, so success
        // reports the captured uri itself; any other result code gives null.
        activityListener = { result ->
            val uris: Array<Uri>? =
                if (result.resultCode == Activity.RESULT_OK) arrayOf(uri) else null
            filePathCallback.onReceiveValue(uris)
        }
        activityLauncher.launch(intent)
    }

    private fun openFilePicker(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ) {
        try {
            // The listener is set before launching so the result always finds it; parseResult
            // turns the result code and intent into URIs or null.
            activityListener = { result ->
                val data = result.data
                val uris = FileChooserParams.parseResult(result.resultCode, data)
                filePathCallback.onReceiveValue(uris)
            }
            val intent = fileChooserParams.createIntent()
            activityLauncher.launch(intent)
        } catch (e: Throwable) {
            filePathCallback.onReceiveValue(null)
        }
    }

    private fun createImageFileUri(): Uri {
        val file = createImageFile(activity)
        // The authority must match a FileProvider declared in the manifest; for package
        // com.example it is "com.example.boxo.provider".
        return FileProvider.getUriForFile(
            activity,
            activity.packageName + ".boxo.provider",
            file)
    }

    private fun createImageFile(activity: Activity): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = File(activity.cacheDir, "boxo")
        // The mkdir result is ignored; if the folder is missing, createTempFile throws and
        // openImageCapturePicker answers null.
        if (!storageDir.exists()) storageDir.mkdir()
        // createTempFile appends its own unique part, so two captures within the same second still
        // get distinct files.
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    private fun initWebViewForAuth() {
        // Does nothing when no popup exists.
        val wv = webViewForAuth ?: return
        wv.settings.apply {
            javaScriptEnabled = true
            // Strip the WebView marker from the user agent
            userAgentString = userAgentString.replace("; wv", "")
        }
        wv.apply {
            // onCloseWindow fires when the popup's script calls window.close(), tearing the popup
            // down.
            webChromeClient = object : WebChromeClient() {
                override fun onCloseWindow(window: WebView?) {
                    closeWebViewForAuth()
                    super.onCloseWindow(window)
                }
            }
            webViewClient = object : WebViewClient() {
                // Social login hosts stay in the auth view; any other URL goes back to the parent view
                private fun load(view: WebView?, url: String?): Boolean {
                    // Example: "accounts.google.com" matches "google.com" through the
                    // ".google.com" suffix, while "evilgoogle.com" matches neither test. Returning
                    // false lets the popup load the URL itself.
                    if (url != null && URLUtil.isNetworkUrl(url)) {
                        val host = Uri.parse(url).host!!
                        socialHosts.forEach {
                            if (host.equals(it, ignoreCase = true) ||
                                host.endsWith(".$it", ignoreCase = true)) return false
                        }
                    }
                    // Non-network URLs and unmatched hosts close the popup and are loaded in the
                    // parent view instead.
                    closeWebViewForAuth()
                    val parentView = parentWebView
                    if (url != null && parentView != null) {
                        parentView.loadUrl(url)
                    }
                    return true
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                    return load(view, request.getWebUrl())
                }

                @Deprecated("For old android versions")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    return load(view, url)
                }
            }
        }
    }

    private var parentWebView: WebView? = null
    private var webViewForAuth: WebView? = null

    private fun closeWebViewForAuth() {
        // Detaches and destroys the popup; clearing webViewForAuth hands back press to the caller.
        parentWebView?.removeView(webViewForAuth)
        webViewForAuth?.destroy()
        webViewForAuth = null
    }

    /**
     * Only the protected-media resource is granted, even if others were also requested; any other
     * request goes to the default handling, which denies it.
     */
    override fun onPermissionRequest(request: PermissionRequest?) {
        val resources = request?.resources
        if (request != null && resources != null) {
            for (resource in resources) {
                if (resource == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID) {
                    request.grant(
                        arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
                    return
                }
            }
        }
        super.onPermissionRequest(request)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        val acceptTypes = fileChooserParams.acceptTypes
        if (fileChooserParams.isCaptureEnabled && acceptTypes!!.contains("image/*")) {
            showMediaCaptureOrFilePicker(filePathCallback, fileChooserParams)
        } else {
            openFilePicker(filePathCallback, fileChooserParams)
        }
        // Returning true tells the WebView this client owns the callback and will answer it.
        return true
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        parentWebView = view
        // The popup is added full-size as a child of the parent view, so it covers the page until
        // closed.
        webViewForAuth = WebView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
            (view as ViewGroup).addView(this)
        }
        initWebViewForAuth()
        // Handing the new WebView through the transport and sending the message is what lets the
        // engine open the popup in it; returning true confirms the window exists.
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = webViewForAuth
        resultMsg.sendToTarget()
        return true
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        // The third argument false means the choice is not retained, so the origin is asked again
        // next time.
        permissions.location(
            { callback?.invoke(origin, true, false) },
            { callback?.invoke(origin, false, false) },
            { callback?.invoke(origin, false, false) })
    }

    override fun getDefaultVideoPoster(): Bitmap {
        // A new ARGB_8888 bitmap starts fully transparent, so nothing is drawn before a video
        // plays.
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
    }

    /**
     * Returns true when back was consumed: first by stepping back in the popup's history, else by
     * closing it; false when there is no popup, so the caller handles back.
     */
    fun authWebViewBackPress(): Boolean {
        if (webViewForAuth != null && webViewForAuth!!.canGoBack()) {
            webViewForAuth?.goBack()
            return true
        }
        return if (webViewForAuth != null) {
            closeWebViewForAuth()
            true
        } else false
    }

    companion object {
        /**
         * Each entry matches its exact host or any subdomain of it.
         */
        private val socialHosts = listOf(
            "facebook.com",
            "google.com",
            "twitter.com",
            "appleid.apple.com")
    }
}
