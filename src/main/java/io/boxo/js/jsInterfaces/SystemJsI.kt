/*
 * Routes system requests from WebView JavaScript to ISystemEvents in the same way as the other
 * bridges: the JSON body is parsed inside runCatching, failures are logged against appId as
 * InvalidJsonException, and successful results are posted to handler. Only getSystemInfo carries a
 * request_id; the other calls pass just their content fields.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler
import android.webkit.JavascriptInterface
import io.boxo.js.events.ISystemEvents
import io.boxo.log.exceptions.InvalidJsonException
import io.boxo.sdk.Boxo
import org.json.JSONObject

internal class SystemJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: ISystemEvents
) {
    @JavascriptInterface
    fun getSystemInfo(body: String) {
        val requestId = runCatching {
            val jsonObj = JSONObject(body)
            jsonObj.getString("request_id")
        }
        requestId.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }
        requestId.onSuccess { requestId ->
            handler.post {
                events.getSystemInfo(requestId)
            }
        }
    }

    @JavascriptInterface
    fun downloadFile(body: String) {
        // url and file_name are both required; if either is missing, the download is dropped after
        // logging.
        val requestData = runCatching {
            val jsonObj = JSONObject(body)
            val url = jsonObj.getString("url")
            val fileName = jsonObj.getString("file_name")

            url to fileName
        }
        requestData.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }
        requestData.onSuccess { (url, fileName) ->
            handler.post {
                events.downloadFile(url, fileName)
            }
        }
    }

    @JavascriptInterface
    fun share(body: String) {
        val requestData = runCatching {
            val jsonObj = JSONObject(body)

            // Every field here is optional; missing ones reach share as empty strings, so only an
            // unparseable body fails.
            val text = jsonObj.optString("text") ?: ""
            val url = jsonObj.optString("url") ?: ""
            val fileName = jsonObj.optString("file_name") ?: ""

            Triple(text, url, fileName)
        }
        requestData.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }
        requestData.onSuccess { (text, url, fileName) ->
            handler.post {
                events.share(text, url, fileName)
            }
        }
    }

    @JavascriptInterface
    fun installESim(body: String) {
        val activationCode = runCatching {
            val jsonObj = JSONObject(body)
            // No request_id is read, and a missing activation_code is forwarded as an empty string
            // rather than rejected.
            jsonObj.optString("activation_code") ?: ""
        }
        activationCode.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }
        activationCode.onSuccess {
            handler.post {
                events.installESim(it)
            }
        }
    }
}
