package io.boxo.js.params

/**
 * All six values are required; no defaults are given.
 */
class PullToRefresh(val enabled: Boolean, val backgroundColor: String, val textColor: String, val pullText: String, val releaseText: String, val loadingText: String)
