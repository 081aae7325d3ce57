/*
 * Bridges storage requests from a WebView's JavaScript to IStorageEvents. Each exposed method
 * parses its JSON body inside runCatching. A parse error or missing field is logged against appId
 * as InvalidJsonException, and no event is sent. A valid request is posted to handler, so the
 * event runs on that handler's thread rather than the JavaScript bridge thread, and request_id is
 * carried through for the reply.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler
import android.webkit.JavascriptInterface
import io.boxo.js.events.IStorageEvents
import io.boxo.log.exceptions.InvalidJsonException
import io.boxo.sdk.Boxo
import org.json.JSONObject

internal class StorageJsI(
    private val appId: String,
    private val handler: Handler,
    private val events: IStorageEvents
) {
    @JavascriptInterface
    fun storageGet(body: String) {
        // Both request_id and keys are required; an empty keys array still succeeds and forwards
        // an empty array.
        val getData = runCatching {
            val jsonObj = JSONObject(body)
            val requestId = jsonObj.getString("request_id")
            val keysArr = jsonObj.getJSONArray("keys")
            val keys = mutableListOf<String>()
            for (i in 0 until keysArr.length())
                keys += keysArr.getString(i)

            requestId to keys.toTypedArray()
        }
        getData.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }
        getData.onSuccess { (requestId, keys) ->
            handler.post {
                events.storageGet(requestId, keys)
            }
        }
    }

    @JavascriptInterface
    fun storageGetKeys(body: String) {
        val requestData = runCatching {
            val jsonObj = JSONObject(body)
            val requestId = jsonObj.getString("request_id")
            // Wrapping and then calling getOrThrow still rethrows, so a missing or non-integer
            // count fails the whole request.
            val count = runCatching { jsonObj.getInt("count") }.getOrThrow()
            // Unlike count, offset falls back to 0: the body {"request_id":"r","count":10} posts
            // count 10 and offset 0.
            val offset = runCatching { jsonObj.getInt("offset") }.getOrDefault(0)
            Triple(requestId, count, offset)
        }
        requestData.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }
        requestData.onSuccess { (requestId, count, offset) ->
            handler.post {
                events.storageGetKeys(requestId, count, offset)
            }
        }
    }

    @JavascriptInterface
    fun storageSet(body: String) {
        val setData = runCatching {
            val jsonObj = JSONObject(body)
            val requestId = jsonObj.getString("request_id")
            val key = jsonObj.getString("key")
            // get accepts any JSON value type but throws when value is absent; an explicit JSON
            // null is passed on as JSONObject.NULL.
            val value = jsonObj.get("value")

            Triple(requestId, key, value)
        }
        setData.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }
        setData.onSuccess { (requestId, key, value) ->
            handler.post {
                events.storageSet(requestId, key, value)
            }
        }
    }

    @JavascriptInterface
    fun storageRemove(body: String) {
        val removeData = runCatching {
            val jsonObj = JSONObject(body)
            val requestId = jsonObj.getString("request_id")
            val key = jsonObj.getString("key")

            requestId to key
        }
        removeData.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }
        removeData.onSuccess { (requestId, key) ->
            handler.post {
                events.storageRemove(requestId, key)
            }
        }
    }

    @JavascriptInterface
    fun storageClear(body: String) {
        // Only request_id is read; clearing takes no other fields.
        val clearData = runCatching {
            val jsonObj = JSONObject(body)
            jsonObj.getString("request_id")
        }
        clearData.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }
        clearData.onSuccess { requestId ->
            handler.post {
                events.storageClear(requestId)
            }
        }
    }
}
