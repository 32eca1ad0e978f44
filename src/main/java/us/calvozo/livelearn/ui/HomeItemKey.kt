/*
 * Adapts a per-item key function to an index-based lookup over the given list.
 */
package us.calvozo.livelearn.ui

import org.json.JSONObject

class HomeItemKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
