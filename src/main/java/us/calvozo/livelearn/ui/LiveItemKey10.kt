/*
 * Same index-to-key adapter as LiveItemKey2; an index outside items throws rather than yielding a
 * key.
 */
package us.calvozo.livelearn.ui

import org.json.JSONObject

internal class LiveItemKey10(private val key: (JSONObject) -> String, private val items: List<JSONObject>) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
