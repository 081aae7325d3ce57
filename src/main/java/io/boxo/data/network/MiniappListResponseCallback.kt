/*
 * An OkHttp callback that turns the outcome of the mini-app list request into calls on a
 * MiniappListCallback. A network failure is sent to the service's error reporting on a background
 * coroutine and passed to the callback. A status of 400 or above has its body parsed as an error.
 * Any other response is read as a JSON array of mini-app objects. Each of these paths ends by
 * calling the callback once.
 */
package io.boxo.data.network

import io.boxo.data.models.MiniappData
import io.boxo.log.exceptions.BoxoException
import io.boxo.sdk.MiniappListCallback
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray

internal class MiniappListResponseCallback(private val callback: MiniappListCallback, private val service: NetworkService) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The error event is sent without waiting, and runCatching swallows any exception from
        // sending it. The callback still receives the original IOException either way.
        MainScope().launch(Dispatchers.IO) {
            runCatching {
                service.sendErrorEvent("", "get_miniapp_list", e)
            }
        }
        callback.onFailure(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // A missing body becomes "{}", which is not a JSON array. For a success status, parsing it
        // fails and the caller is notified through onFailure.
        val responseBody = response.body?.string() ?: "{}"
        // If parseErrorBody throws, its exception is wrapped in Exception; otherwise its result is
        // wrapped in BoxoException. Both cases report a failure.
        if (response.code >= 400) {
            runCatching {
                service.parseErrorBody(responseBody)
            }.onFailure {
                callback.onFailure(Exception(it))
            }.onSuccess {
                callback.onFailure(BoxoException(it))
            }
            // Returning here keeps error bodies out of the list parsing below.
            return
        }
        runCatching {
            val list = JSONArray(responseBody)
            val miniapps = mutableListOf<MiniappData>()
            // getJSONObject throws if any element is not an object, so one bad entry fails the
            // whole list. Missing fields become empty strings.
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                miniapps.add(
                    MiniappData(
                        item.optString("app_id") ?: "",
                        item.optString("name") ?: "",
                        item.optString("long_description") ?: "",
                        item.optString("logo") ?: "",
                        item.optString("category") ?: ""
                    )
                )
            }
            // No partial list is delivered, because any parsing exception goes to onFailure
            // instead.
            miniapps
        }.onSuccess { callback.onSuccess(it) }.onFailure { callback.onFailure(Exception(it)) }

    }

}
