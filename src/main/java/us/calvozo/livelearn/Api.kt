/*
 * Holds shared constants and flattens a JSON error object into one readable line.
 */
package us.calvozo.livelearn

import org.json.JSONArray
import org.json.JSONObject

/**
 * Backend base URL, read on each use from the System property "livelearn.api" (runs and tests
 * point it at the stand-in), else the built-in address.
 */
val API: String get() = System.getProperty("livelearn.api") ?: "https://app.example/api/backend"

private const val PREFS = "livelearn_session"

/**
 * Each value except the one under detail becomes text, with arrays joined by spaces and blank
 * results dropped, so {"email":["Bad","Taken"],"detail":"x"} gives "Bad Taken".
 */
internal fun readableFields(error: JSONObject): String {
    val fields = mutableListOf<String>()
    error.keys().forEach { key ->
        val value = error.opt(key)
        val text = when (value) {
            is JSONArray -> (0 until value.length()).joinToString(" ") { index -> value.optString(index) }
            else -> value?.toString().orEmpty()
        }
        if (text.isNotBlank() && key != "detail") fields += text
    }
    return fields.joinToString(" ")
}
