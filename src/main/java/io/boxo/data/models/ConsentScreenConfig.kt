/*
 * Texts for a consent screen; every field defaults to empty, so callers may set any subset.
 */
package io.boxo.data.models

data class ConsentScreenConfig(
    val title: String = "",
    val noRequiredFieldsDescription: String = "",
    val requiredFieldsDescription: String = "",
    val allowButtonTitle: String = "",
    val cancelButtonTitle: String = "",
)
