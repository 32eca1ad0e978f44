/*
 * Holds lessons, the filtered classes, the account, the two filter state holders (free only, live
 * only), callbacks and a time for use as lazy-list content; invoking it forwards them unchanged to
 * classesList with the scope appended last.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ClassesListContent(
    private val lessons: List<JSONObject>,
    private val account: JSONObject,
    private val onOpenLesson: (String) -> Unit,
    private val freeOnly: MutableState<Boolean>,
    private val liveOnly: MutableState<Boolean>,
    private val classes: List<JSONObject>,
    private val hasAccess: Boolean,
    private val onTab: (String) -> Unit,
    private val nowMillis: Long,
    private val onMessage: (String) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // nowMillis is a plain Long fixed at construction, unlike the state holders, so a later
        // time needs a new instance.
        classesList(lessons, account, onOpenLesson, freeOnly, liveOnly, classes, hasAccess, onTab, nowMillis, onMessage, scope)
    }
}
