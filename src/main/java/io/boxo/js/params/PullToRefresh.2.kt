package io.boxo.js.params

import org.json.JSONObject

/**
 * Missing keys fall back to optBoolean and optString defaults, so "enabled" is false and absent
 * texts are empty strings, never null.
 */
internal fun JSONObject.toPullToRefresh(): PullToRefresh {
    return PullToRefresh(optBoolean("enabled"),
        optString("backgroundColor"),
        optString("textColor"),
        optString("pullText"),
        optString("releaseText"),
        optString("loadingText"))
}
