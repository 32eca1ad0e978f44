/*
 * Gives every lesson a null content type, ignoring the object's contents.
 */
package us.calvozo.livelearn.ui

import org.json.JSONObject

internal object UpcomingNullContentType : (JSONObject) -> Any? {
    private fun itemContentType(item: JSONObject) = null

    override fun invoke(item: JSONObject) = itemContentType(item)
}
