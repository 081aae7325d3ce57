/*
 * Describes a navigation bar configuration in which every setting is optional and null means the
 * setting was not given. Partial updates are layered with merge, which keeps the current values
 * and overrides only what the update sets. The object is passed around as a Parcelable.
 * writeToParcel emits fields in a fixed order and createFromParcel reads them back in that same
 * order, so the two must change together. toNavigationBar builds one from a JSONObject, turning
 * absent or unconvertible keys into null.
 */
package io.boxo.js.params

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * All properties are nullable with null defaults, so an instance can represent just the fields a
 * caller chose to change.
 */
data class NavigationBar(
        val title: String? = null,
        val backButton: Boolean? = null,
        val background: String? = null,
        val frontColor: String? = null,
        val show: Boolean? = null,
        val isBackgroundTransparent: Boolean? = null,
        val frontColorWhenTransparent: String? = null,
        val changeBackgroundOnScroll: Boolean? = null,
        val statusBarColor: String? = null
) : Parcelable {

    // Returns a copy in which every non-null value of navigationBar replaces the current one.
    fun merge(navigationBar: NavigationBar): NavigationBar {
        // Starting from a copy means an update whose fields are all null yields a configuration
        // equal to this one. For example, this with title "A" and show true, merged with title "B"
        // and show null, gives title "B" and show true.
        var newNavigationBarConfig = this.copy()

        // Each check touches a different property, so the order of these blocks does not affect
        // the result.
        if (navigationBar.title != null) {
            newNavigationBarConfig =
                    newNavigationBarConfig.copy(title = navigationBar.title)
        }

        if (navigationBar.backButton != null) {
            newNavigationBarConfig =
                    newNavigationBarConfig.copy(backButton = navigationBar.backButton)
        }
        if (navigationBar.background != null) {
            newNavigationBarConfig =
                    newNavigationBarConfig.copy(background = navigationBar.background)
        }

        if (navigationBar.frontColor != null) {
            newNavigationBarConfig =
                    newNavigationBarConfig.copy(frontColor = navigationBar.frontColor)
        }

        if (navigationBar.show != null) {
            newNavigationBarConfig =
                    newNavigationBarConfig.copy(show = navigationBar.show)
        }

        if (navigationBar.isBackgroundTransparent != null) {
            newNavigationBarConfig =
                    newNavigationBarConfig.copy(
                            isBackgroundTransparent = navigationBar.isBackgroundTransparent
                    )
        }

        if (navigationBar.frontColorWhenTransparent != null) {
            newNavigationBarConfig =
                    newNavigationBarConfig.copy(
                            frontColorWhenTransparent =
                                    navigationBar.frontColorWhenTransparent
                    )
        }

        if (navigationBar.changeBackgroundOnScroll != null) {
            newNavigationBarConfig =
                    newNavigationBarConfig.copy(
                            changeBackgroundOnScroll = navigationBar.changeBackgroundOnScroll
                    )
        }

        if (navigationBar.statusBarColor != null) {
            newNavigationBarConfig =
                    newNavigationBarConfig.copy(statusBarColor = navigationBar.statusBarColor)
        }

        return newNavigationBarConfig
    }

    // Nullable booleans are written as a presence flag followed by the value.
    override fun writeToParcel(out: Parcel, flags: Int) {
        // Strings go through writeString, which can carry null by itself, so only the booleans
        // need an explicit flag.
        out.writeString(title)

        if (backButton == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // For example, backButton false writes 1 then 0, while null writes only 0; the reader
            // relies on this to know whether a second int follows.
            out.writeInt(if (backButton) 1 else 0)
        }
        out.writeString(background)
        out.writeString(frontColor)

        if (show == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (show) 1 else 0)
        }

        if (isBackgroundTransparent == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (isBackgroundTransparent) 1 else 0)
        }

        out.writeString(frontColorWhenTransparent)

        if (changeBackgroundOnScroll == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (changeBackgroundOnScroll) 1 else 0)
        }

        out.writeString(statusBarColor)
    }

    override fun describeContents(): Int {
        // Zero states that the parcel holds no special objects such as file descriptors.
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Android looks up to
     * rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<NavigationBar> {
        override fun createFromParcel(parcel: Parcel): NavigationBar {
            // Arguments are evaluated left to right, so each flag int is read before its value.
            // The value int is read only when the flag is non-zero, which consumes exactly what
            // writeToParcel wrote.
            return NavigationBar(
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<NavigationBar?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * getString or getBoolean throws JSONException for a missing key or a value it cannot convert, and
 * runCatching turns that into null. A partial JSON object therefore yields a partial configuration
 * suitable for merge.
 */
fun JSONObject.toNavigationBar(): NavigationBar {
    return NavigationBar(
            title = runCatching { getString("title") }.getOrNull(),
            backButton = runCatching { getBoolean("backButton") }.getOrNull(),
            background = runCatching { getString("background") }.getOrNull(),
            frontColor = runCatching { getString("frontColor") }.getOrNull(),
            show = runCatching { getBoolean("show") }.getOrNull(),
            isBackgroundTransparent =
                    runCatching { getBoolean("isBackgroundTransparent") }.getOrNull(),
            frontColorWhenTransparent =
                    runCatching { getString("frontColorWhenTransparent") }.getOrNull(),
            changeBackgroundOnScroll =
                    runCatching { getBoolean("changeBackgroundOnScroll") }.getOrNull()
    )
}
