/*
 * Turns a per-lesson content-type function into an index-based one by applying it to the lesson at
 * that index in items.
 */
package us.calvozo.livelearn.ui

import org.json.JSONObject

internal class LiveNowItemContentType(private val contentType: (JSONObject) -> Any?, private val items: List<JSONObject>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
