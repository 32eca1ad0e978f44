/*
 * Carries the Home tab's lesson lists (upcoming, all, live), the greeting name, account, next
 * lesson, subject count, a fixed time and navigation, create and admin callbacks as lazy-list
 * content; invoking it passes everything to homeList, scope last.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyListScope
import org.json.JSONObject

class HomeListContent(
    private val upcoming: List<JSONObject>,
    private val account: JSONObject,
    private val onOpenLesson: (String) -> Unit,
    private val name: String,
    private val all: List<JSONObject>,
    private val next: JSONObject?,
    private val live: List<JSONObject>,
    private val subjects: Int,
    private val onTab: (String) -> Unit,
    private val nowMillis: Long,
    private val onCreate: () -> Unit,
    private val onAdmin: () -> Unit,
    private val hasAccess: Boolean,
    private val onMessage: (String) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // Argument order matches the constructor except that the receiving scope is appended at
        // the end.
        homeList(upcoming, account, onOpenLesson, name, all, next, live, subjects, onTab, nowMillis, onCreate, onAdmin, hasAccess, onMessage, scope)
    }
}
