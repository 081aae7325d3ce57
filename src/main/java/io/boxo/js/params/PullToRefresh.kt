/*
 * Holds pull-to-refresh settings read from JSON through opt getters, so an absent key gives false
 * or an empty string instead of throwing.
 */
package io.boxo.js.params

import org.json.JSONObject

class PullToRefresh(val enabled: Boolean, val backgroundColor: String, val textColor: String, val pullText: String, val releaseText: String, val loadingText: String)

internal fun JSONObject.toPullToRefresh(): PullToRefresh {
    return PullToRefresh(optBoolean("enabled"),
        optString("backgroundColor"),
        optString("textColor"),
        optString("pullText"),
        optString("releaseText"),
        optString("loadingText"))
}
