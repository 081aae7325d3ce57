/*
 * Parses JSON request bodies from mini-app JavaScript into UI parameter objects and forwards each
 * to the UI event sink. Parsing happens on the calling thread inside runCatching. On failure it
 * logs an InvalidJsonException tagged with appId and posts nothing. On success the event call is
 * posted through handler, so it runs on that handler's thread in the order posted.
 */
package io.boxo.js.jsInterfaces

import android.os.Handler
import io.boxo.js.events.IUIEvents
import io.boxo.js.params.toActionButton
import io.boxo.js.params.toActionSheet
import io.boxo.js.params.toAlert
import io.boxo.js.params.toNavigationBar
import io.boxo.js.params.toPullToRefresh
import io.boxo.js.params.toTabBar
import io.boxo.log.exceptions.InvalidJsonException
import io.boxo.sdk.Boxo
import org.json.JSONObject

/** ui js interface class - parses ui requests from js and posts them to the ui events*/
class UiJsI
(private val appId: String, private val handler: Handler, private val events: IUIEvents)
{
    fun setTabBar(body: String)
    {
        // Any parse failure, including a body that is not JSON at all, ends in the log and the tab
        // bar event is simply not sent.
        runCatching { JSONObject(body).toTabBar() }.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }.onSuccess { handler.post { events.setTabBar(it) } }
    }

    fun setNavigationBar(body: String)
    {
        runCatching { JSONObject(body).toNavigationBar() }.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }.onSuccess { handler.post { events.setNavigationBar(it) } }
    }

    fun setActionButton(body: String)
    {
        runCatching { JSONObject(body).toActionButton() }.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }.onSuccess { handler.post { events.setActionButtons(it) } }
    }

    fun setPullToRefresh(body: String)
    {
        runCatching { JSONObject(body).toPullToRefresh() }.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }.onSuccess { handler.post { events.setPullToRefresh(it) } }
    }

    fun stopPullToRefresh()
    {
        // Needs no body, so it always posts, unlike the parsing methods.
        handler.post { events.stopPullToRefresh() }
    }

    fun loadingIndicator(body: String)
    {
        // getBoolean throws when "show" is absent; org.json also accepts the strings "true" or
        // "false" here.
        runCatching { JSONObject(body).getBoolean("show") }.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }.onSuccess { handler.post { events.loadingIndicator(it) } }
    }

    fun openQRCodeReader(body: String)
    {
        handler.post { events.showQrCodeReader() }
    }

    fun showActionSheet(body: String)
    {
        runCatching { JSONObject(body).toActionSheet() }.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }.onSuccess { handler.post { events.showActionSheet(it) } }
    }

    fun showAlert(body: String)
    {
        runCatching { JSONObject(body).toAlert() }.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }.onSuccess { handler.post { events.showAlert(it) } }
    }

    fun showImages(body: String)
    {
        // Copies "images" element by element in index order, so {"images":["a","b"]} posts the
        // list [a, b]. An empty array posts an empty list, while a missing key logs an error.
        runCatching { JSONObject(body).getJSONArray("images").run { arrayListOf<String>().apply { for (x in 0 until this@run.length()) add(this@run.getString(x)) } } }.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }.onSuccess { handler.post { events.showGallery(it) } }
    }

    fun setBackgroundColor(body: String)
    {
        // The "color" string is passed on unchecked, so any format rules belong to the events
        // implementation.
        runCatching { JSONObject(body).getString("color") }.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }.onSuccess { handler.post { events.setBackgroundColor(it) } }
    }

    fun setStatusBarColor(body: String)
    {
        runCatching { JSONObject(body).getString("color") }.onFailure { Boxo.logger.error(appId, InvalidJsonException(it)) }.onSuccess { handler.post { events.setStatusBarColor(it) } }
    }
}
