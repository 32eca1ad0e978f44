/*
 * Adapts a per-lesson key function to an index-based one by looking each index up in items.
 */
package us.calvozo.livelearn.ui

import org.json.JSONObject

internal class LiveNowItemKey(private val key: (JSONObject) -> String, private val items: List<JSONObject>) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
