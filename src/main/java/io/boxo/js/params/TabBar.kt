/*
 * Holds a tab bar's settings, where every top-level value may be absent. It builds them from a
 * JSON object, overlays one partial set onto another and carries them across Android parcels. A
 * typical flow parses JSON with toTabBar, folds the result into an existing TabBar with merge, and
 * parcels what comes out. Absent values stay null through parsing and merging, so null means "not
 * given" rather than "off". The parcel layout is a fixed sequence of ints and strings, so each
 * constructor must read fields in exactly the order its writeToParcel writes them.
 */
package io.boxo.js.params

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * Tab bar state where each of the five values is nullable. When this is passed to merge, a null
 * value leaves that part unchanged.
 */
data class TabBar(
    val show: Boolean?,
    val activeTab: Int?,
    val list: Array<Tab>?,
    val badges: Array<Badge>?,
    val options: Options?
) : Parcelable {

    // Returns a copy of this tab bar with every non-null value of tabBar applied on top
    fun merge(tabBar: TabBar): TabBar {
        // Each non-null value of tabBar replaces the current one through a fresh copy, and null
        // values keep the receiver's value, so merging an all-null TabBar returns an equal copy.
        var final = copy()
        tabBar.show?.let {
            final = final.copy(show = it)
        }
        tabBar.activeTab?.let {
            final = final.copy(activeTab = it)
        }
        // list and badges are replaced as whole arrays, not combined element by element: merging a
        // one-tab list over a three-tab list leaves one tab.
        tabBar.list?.let {
            final = final.copy(list = it)
        }
        tabBar.badges?.let {
            final = final.copy(badges = it)
        }
        // Options are merged field by field instead: current color "#fff" plus incoming hasBorder
        // true gives both. If the receiver has no options, an empty Options is the base, so any
        // non-null incoming options, even all-null, yields non-null options.
        tabBar.options?.also { options ->
            var finalOptions = final.options?.copy() ?: Options()
            options.background?.let {
                finalOptions = finalOptions.copy(background = it)
            }
            options.color?.let {
                finalOptions = finalOptions.copy(color = it)
            }
            options.selectedColor?.let {
                finalOptions = finalOptions.copy(selectedColor = it)
            }
            options.hasBorder?.let {
                finalOptions = finalOptions.copy(hasBorder = it)
            }
            options.borderColor?.let {
                finalOptions = finalOptions.copy(borderColor = it)
            }

            final = final.copy(options = finalOptions)
        }

        return final
    }

    /**
     * Reads in writeToParcel's order: for each value an int flag, 0 for null, then the value
     * itself. A boolean comes back from an int that is nonzero for true, and an array from a size
     * followed by that many elements read through their creators.
     */
    constructor(parcelIn: Parcel) : this(
        if (parcelIn.readInt() == 0) null else parcelIn.readInt() != 0,
        if (parcelIn.readInt() == 0) null else parcelIn.readInt(),
        if (parcelIn.readInt() == 0) null else Array(parcelIn.readInt()) { Tab.CREATOR.createFromParcel(parcelIn) },
        if (parcelIn.readInt() == 0) null else Array(parcelIn.readInt()) { Badge.CREATOR.createFromParcel(parcelIn) },
        if (parcelIn.readInt() == 0) null else Options.CREATOR.createFromParcel(parcelIn)
    )

    override fun describeContents() = 0

    /**
     * Writes 1 before a present value and a lone 0 for null, so the reader can tell absence from
     * false or zero. For example, activeTab 2 is written as 1, 2 and a null activeTab as 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (show == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (show) 1 else 0)
        }
        if (activeTab == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(activeTab)
        }
        if (list == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            list.forEach { it.writeToParcel(parcel, flags) }
        }
        if (badges == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(badges.size)
            badges.forEach { it.writeToParcel(parcel, flags) }
        }
        if (options == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            options.writeToParcel(parcel, flags)
        }
    }

    /**
     * Creator that Android uses to rebuild a TabBar from a parcel and to allocate arrays of it.
     */
    companion object CREATOR : Parcelable.Creator<TabBar> {
        override fun createFromParcel(parcel: Parcel): TabBar {
            return TabBar(parcel)
        }

        override fun newArray(size: Int) = arrayOfNulls<TabBar>(size)
    }

    /**
     * One tab entry, and unlike the parent's fields all three values are required.
     */
    data class Tab(
        val tabId: Int,
        val tabName: String,
        val tabIcon: String
    ) : Parcelable {
        /**
         * writeToParcel only ever passes non-null strings here, so the non-null assertions hold
         * for data this class wrote.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!) {
        }

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(tabId)
            parcel.writeString(tabName)
            parcel.writeString(tabIcon)
        }

        companion object CREATOR : Parcelable.Creator<Tab> {
            override fun createFromParcel(parcel: Parcel): Tab {
                return Tab(parcel)
            }

            override fun newArray(size: Int) = arrayOfNulls<Tab>(size)
        }
    }

    /**
     * Badge for the tab with the matching tabId, and only value may be null.
     */
    data class Badge(
        val tabId: Int,
        val background: String,
        val color: String,
        val value: String?
    ) : Parcelable {
        /**
         * The first three reads mirror the writes. value is read without an assertion because a
         * null written by writeString comes back as null.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()
        )

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(tabId)
            parcel.writeString(background)
            parcel.writeString(color)
            parcel.writeString(value)
        }

        companion object CREATOR : Parcelable.Creator<Badge> {
            override fun createFromParcel(parcel: Parcel): Badge {
                return Badge(parcel)
            }

            override fun newArray(size: Int) = arrayOfNulls<Badge>(size)
        }
    }

    /**
     * Every field defaults to null, so merge can start from an empty Options.
     */
    data class Options(
        val background: String? = null,
        val color: String? = null,
        val selectedColor: String? = null,
        val hasBorder: Boolean? = null,
        val borderColor: String? = null
    ) : Parcelable {
        /**
         * Strings carry their own null marker in a parcel, so only hasBorder needs an explicit
         * flag int before its value.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            parcel.readString()
        ) {
        }

        /**
         * Order must match the constructor: three strings, then the hasBorder flag and value, then
         * borderColor.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(background)
            parcel.writeString(color)
            parcel.writeString(selectedColor)
            if (hasBorder == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(if (hasBorder) 1 else 0)
            }
            parcel.writeString(borderColor)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Options> {
            override fun createFromParcel(parcel: Parcel): Options {
                return Options(parcel)
            }

            override fun newArray(size: Int): Array<Options?> {
                return arrayOfNulls(size)
            }
        }
    }
}

/**
 * Each top-level key is read inside runCatching. A missing key, or a value that cannot be read as
 * that type, gives null for that part and never fails the whole parse.
 */
fun JSONObject.toTabBar(): TabBar {
    val show = runCatching { getBoolean("show") }.getOrNull()
    val activeTab = runCatching { getInt("activeTab") }.getOrNull()
    // Inside a list entry, a missing tabId falls back to 0 and missing strings fall back to the
    // empty string. An entry that is not a JSON object throws on the cast, and the outer
    // runCatching catches it, making the whole list null instead of skipping that entry.
    val list = runCatching {
        val array = getJSONArray("list")
        val tabs = ArrayList<TabBar.Tab>()
        for (i in 0 until array.length()) {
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

    // Same rules as list, except value stays null when missing, so a badge without a value is kept
    // rather than dropped.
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

    // Any options object yields non-null Options even if none of its keys can be read. Only a
    // missing or non-object "options" gives null.
    val options = runCatching {
        val js = getJSONObject("options")
        TabBar.Options(
            color = runCatching { js.getString("color") }.getOrNull(),
            selectedColor = runCatching { js.getString("selectedColor") }.getOrNull(),
            background = runCatching { js.getString("background") }.getOrNull(),
            hasBorder = runCatching { js.getBoolean("hasBorder") }.getOrNull(),
            borderColor = runCatching { js.getString("borderColor") }.getOrNull()
        )
    }.getOrNull()

    // An empty JSON object gives a TabBar with all five values null, which merge treats as no
    // change.
    return TabBar(
        show = show,
        activeTab = activeTab,
        list = list,
        badges = badges,
        options = options
    )
}
