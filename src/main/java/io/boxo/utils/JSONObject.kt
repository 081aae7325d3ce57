package io.boxo.utils

import org.json.JSONArray
import org.json.JSONObject

/**
 * Nested objects and arrays become maps and lists; JSON null stays JSONObject.NULL.
 */
fun JSONObject.toMap(): Map<String, Any> =
    keys().asSequence().associateWith { unwrap(get(it)) }

/**
 * Values that aren't strings are turned into text by getString rather than skipped.
 */
fun JSONObject.toStringMap(): Map<String, String> =
    keys().asSequence().associateWith { getString(it) }

private fun unwrap(value: Any): Any = when (value) {
    is JSONObject -> value.toMap()
    is JSONArray -> List(value.length()) { unwrap(value.get(it)) }
    else -> value
}
