/*
 * Logo and texts for a location request prompt, each defaulting to empty.
 */
package io.boxo.data.models

data class LocationRequestConfig(
    val logo: String = "",
    val title: String = "",
    val description: String = "",
    val allowButton: String = "",
    val skipButton: String = "",
)
