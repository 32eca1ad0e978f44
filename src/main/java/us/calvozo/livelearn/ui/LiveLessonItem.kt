/*
 * Lazy-list item builder for the live list that behaves the same as HomeLessonItem: it fetches the
 * lesson at the index and renders it with CompactLessonRow.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class LiveLessonItem(
    private val items: List<JSONObject>,
    private val account: JSONObject?,
    private val hasSubscriptionAccess: Boolean,
    private val onOpenLesson: (String) -> Unit,
    private val now: Long,
    private val onMessage: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items must be the list the lazy list was sized from, or this lookup throws.
        val lesson = items[index]
        CompactLessonRow(lesson, account, hasSubscriptionAccess, onOpenLesson, now = now, onMessage = onMessage)
    }
}
