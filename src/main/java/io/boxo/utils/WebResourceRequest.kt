/*
 * Reads a WebView request's URL as text, or null when it has none.
 */
package io.boxo.utils

import android.webkit.WebResourceRequest

fun WebResourceRequest.getWebUrl(): String? = url?.toString()
