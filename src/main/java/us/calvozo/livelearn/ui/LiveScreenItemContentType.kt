/*
 * Turns a row index into the content type of that lesson; an index outside items throws.
 */
package us.calvozo.livelearn.ui

import org.json.JSONObject

internal class LiveScreenItemContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
