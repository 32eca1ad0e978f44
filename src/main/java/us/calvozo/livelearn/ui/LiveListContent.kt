/*
 * Wraps a teacher flag, the Live tab's upcoming, live and opening-now lesson lists, the account,
 * callbacks, an access flag and a fixed time as lazy-list content; invoking it forwards these,
 * with the scope last, to liveList.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyListScope
import org.json.JSONObject

class LiveListContent(
    private val teacher: Boolean,
    private val upcoming: List<JSONObject>,
    private val live: List<JSONObject>,
    private val opening: List<JSONObject>,
    private val account: JSONObject,
    private val onOpenLesson: (String) -> Unit,
    private val onCreate: () -> Unit,
    private val hasAccess: Boolean,
    private val onTab: (String) -> Unit,
    private val nowMillis: Long,
    private val onMessage: (String) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // All values are captured at construction, so a changed list or time requires building a
        // new instance.
        liveList(teacher, upcoming, live, opening, account, onOpenLesson, onCreate, hasAccess, onTab, nowMillis, onMessage, scope)
    }
}
