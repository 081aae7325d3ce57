package io.boxo.js.params

import org.json.JSONObject

fun JSONObject.toTabBar(): TabBar {
    // Every top-level field is read independently: a missing or mistyped key yields null instead
    // of failing the whole parse.
    val show = runCatching { getBoolean("show") }.getOrNull()
    val activeTab = runCatching { getInt("activeTab") }.getOrNull()
    val list = runCatching {
        val array = getJSONArray("list")
        val tabs = ArrayList<TabBar.Tab>()
        for (i in 0 until array.length()) {
            // A non-object element throws ClassCastException, which the outer runCatching turns
            // into a null list for the whole array, not a skipped entry.
            val item = array.get(i) as JSONObject
            tabs.add(
                TabBar.Tab(
                    tabId = runCatching { item.getInt("tabId") }.getOrDefault(0),
                    tabName = runCatching { item.getString("tabName") }.getOrDefault(""),
                    tabIcon = runCatching { item.getString("tabIcon") }.getOrDefault(""),
                )
            )
        }
        tabs.toTypedArray()
    }.getOrNull()

    val badges = runCatching {
        val array = getJSONArray("badges")
        val result = ArrayList<TabBar.Badge>()
        for (i in 0 until array.length()) {
            val item = array.get(i) as JSONObject
            result.add(
                TabBar.Badge(
                    tabId = runCatching { item.getInt("tabId") }.getOrDefault(0),
                    background = runCatching { item.getString("background") }.getOrDefault(""),
                    color = runCatching { item.getString("color") }.getOrDefault(""),
                    value = runCatching { item.getString("value") }.getOrNull(),
                )
            )
        }
        result.toTypedArray()
    }.getOrNull()

    val options = runCatching {
        // If "options" is absent the whole Options is null, distinct from an Options whose fields
        // are all null.
        val js = getJSONObject("options")
        TabBar.Options(
            color = runCatching { js.getString("color") }.getOrNull(),
            selectedColor = runCatching { js.getString("selectedColor") }.getOrNull(),
            background = runCatching { js.getString("background") }.getOrNull(),
            hasBorder = runCatching { js.getBoolean("hasBorder") }.getOrNull(),
            borderColor = runCatching { js.getString("borderColor") }.getOrNull()
        )
    }.getOrNull()

    return TabBar(
        show = show,
        activeTab = activeTab,
        list = list,
        badges = badges,
        options = options
    )
}
