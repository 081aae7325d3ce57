/*
 * Holds three color values as strings, with no parsing or validation.
 */
package io.boxo.data.models

class Colors(
    val primaryColor: String, val secondaryColor: String, val tertiaryColor: String
)
