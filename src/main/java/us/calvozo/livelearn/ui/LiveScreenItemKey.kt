/*
 * Turns a row index into the key of the lesson at that index.
 */
package us.calvozo.livelearn.ui

import org.json.JSONObject

internal class LiveScreenItemKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
