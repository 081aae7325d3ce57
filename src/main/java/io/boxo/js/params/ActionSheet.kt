/*
 * Builds an ActionSheet from JSON without ever throwing: a missing header becomes an empty string,
 * and a missing or unreadable list becomes empty.
 */
package io.boxo.js.params

import org.json.JSONObject

class ActionSheet(
    val header: String,
    val list: List<Item>,
) {
    class Item(
        val id: Int,
        val text: String,
        val role: String?,
    )
}

internal fun JSONObject.toActionSheet(): ActionSheet {
    val header = runCatching {
        getString("header")
    }.getOrDefault("")

    // Any entry that is not a JSON object throws inside this block, which discards every item and
    // leaves an empty list.
    val list = runCatching {
        val array = getJSONArray("list")
        ArrayList<ActionSheet.Item>().apply {
            repeat(array.length()) { i ->
                val jObj = array.getJSONObject(i)
                // Each item falls back to id 0, empty text and null role.
                val id = runCatching { jObj.getInt("id") }.getOrDefault(0)
                val text = runCatching { jObj.getString("text") }.getOrDefault("")
                val role = runCatching { jObj.getString("role") }.getOrNull()
                add(ActionSheet.Item(id, text, role))
            }
        }
    }.getOrDefault(emptyList())

    return ActionSheet(
        header = header,
        list = list,
    )
}
