/*
 * Full miniapp details, including both logos, page URLs and required fields; a plain class, so
 * equality is by reference.
 */
package io.boxo.data.models

class MiniappInfo(
    val name: String,
    val description: String,
    val logo: String,
    val darkModeLogo: String,
    val url: String,
    val maintenancePageUrl: String,
    val requiredFields: List<String>,
    val isShopboxo: Boolean,
)
