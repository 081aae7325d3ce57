/*
 * Short summary of one miniapp; as a data class, instances with equal fields compare equal.
 */
package io.boxo.data.models

data class MiniappData(
    val appId: String,
    val name: String,
    val description: String,
    val logo: String,
    val category: String
)
