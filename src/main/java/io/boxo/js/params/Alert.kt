/*
 * Parses an alert request from JSON. Only request_id is required, so its absence throws
 * JSONException, while header and message become null and buttons fall back to an empty list.
 */
package io.boxo.js.params

import org.json.JSONObject

class Alert(
    val requestId: String,
    val header: String?,
    val message: String?,
    val buttons: List<Item>,
) {
    class Item(
        val id: Int,
        val text: String,
        val role: String?,
    )
}

internal fun JSONObject.toAlert(): Alert {
    val requestId = getString("request_id")

    val header = runCatching { getString("header") }.getOrNull()

    val message = runCatching { getString("message") }.getOrNull()

    // A non-object entry aborts this whole block, so one bad button empties the list. A missing
    // id, text or role defaults to 0, an empty string and null.
    val buttons = runCatching {
        val array = getJSONArray("buttons")
        ArrayList<Alert.Item>().apply {
            repeat(array.length()) { i ->
                val jObj = array.getJSONObject(i)
                val id = runCatching { jObj.getInt("id") }.getOrDefault(0)
                val text = runCatching { jObj.getString("text") }.getOrDefault("")
                val role = runCatching { jObj.getString("role") }.getOrNull()
                add(Alert.Item(id, text, role))
            }
        }
    }.getOrDefault(emptyList())

    return Alert(
        requestId = requestId,
        header = header,
        message = message,
        buttons = buttons,
    )
}
