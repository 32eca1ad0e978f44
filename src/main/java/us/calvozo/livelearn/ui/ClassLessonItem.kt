/*
 * Renders a lesson card as an indexed lazy-list item. It looks up the lesson at the given index
 * and shares the same account, access flag, time and callbacks across every row.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class ClassLessonItem(
    private val items: List<JSONObject>,
    private val account: JSONObject,
    private val hasSubscriptionAccess: Boolean,
    private val onOpenLesson: (String) -> Unit,
    private val now: Long,
    private val onMessage: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the list lookup throws.
        LessonCard(items[index], account, hasSubscriptionAccess, onOpenLesson, now = now, onMessage = onMessage)
    }
}
