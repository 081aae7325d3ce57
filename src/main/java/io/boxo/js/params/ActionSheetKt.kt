@file:JvmName("ActionSheetKt")

package io.boxo.js.params

import org.json.JSONObject

internal fun JSONObject.toActionSheet(): ActionSheet {
    // A missing header becomes an empty string rather than failing the whole sheet.
    val header = runCatching {
        getString("header")
    }.getOrDefault("")

    // Any malformed entry discards the entire list, returning empty rather than a partial list.
    val list = runCatching {
        val array = getJSONArray("list")
        ArrayList<ActionSheet.Item>().apply {
            repeat(array.length()) { i ->
                val jObj = array.getJSONObject(i)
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
