/*
 * Item function that ignores the lesson it is given and always returns null.
 */
package us.calvozo.livelearn.ui

import org.json.JSONObject

// Default per-item content type: none.
internal object LiveNowNullContentType : (JSONObject) -> Any? {
    override fun invoke(item: JSONObject): Any? = null
}
