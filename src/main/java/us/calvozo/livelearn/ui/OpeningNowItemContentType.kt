/*
 * Same index-based content-type lookup as LiveNowItemContentType; the index must be valid for items
 * or the lookup throws.
 */
package us.calvozo.livelearn.ui

import org.json.JSONObject

internal class OpeningNowItemContentType(private val contentType: (JSONObject) -> Any?, private val items: List<JSONObject>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
