/*
 * Same index-to-key adapter as LiveNowItemKey; an index outside items throws rather than yielding a
 * key.
 */
package us.calvozo.livelearn.ui

import org.json.JSONObject

internal class OpeningNowItemKey(private val key: (JSONObject) -> String, private val items: List<JSONObject>) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
