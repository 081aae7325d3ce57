/*
 * Receives a list of string maps once preparing miniapps finishes.
 */
package io.boxo.sdk

interface PreparedMiniappsCallback {
    fun onFinish(list: List<Map<String, String>>)
}
