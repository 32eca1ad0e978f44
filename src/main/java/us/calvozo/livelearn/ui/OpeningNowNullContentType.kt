/*
 * Gives every lesson a null content type, whatever the object holds.
 */
package us.calvozo.livelearn.ui

import org.json.JSONObject

internal object OpeningNowNullContentType : (JSONObject) -> Any? {
    private fun itemContentType(item: JSONObject) = null

    override fun invoke(item: JSONObject) = itemContentType(item)
}
