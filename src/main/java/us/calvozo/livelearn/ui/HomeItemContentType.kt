/*
 * Adapts a per-item content-type function to an index-based lookup over the given list.
 */
package us.calvozo.livelearn.ui

import org.json.JSONObject

class HomeItemContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
