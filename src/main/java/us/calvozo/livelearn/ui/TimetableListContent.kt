/*
 * Captures JSON items, a map of StudentClassScheduleEntry values, the account, callbacks, an
 * access flag and a fixed time as lazy-list content; invoking it forwards them all, with the
 * LazyListScope last, to timetableList.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyListScope
import org.json.JSONObject

class TimetableListContent(
    private val list: List<JSONObject>,
    private val map: Map<String, StudentClassScheduleEntry>,
    private val account: JSONObject,
    private val onItem: (String) -> Unit,
    private val hasAccess: Boolean,
    private val onLesson: (String) -> Unit,
    private val nowMillis: Long,
    private val onMessage: (String) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        timetableList(list, map, account, onItem, hasAccess, onLesson, nowMillis, onMessage, scope)
    }
}
