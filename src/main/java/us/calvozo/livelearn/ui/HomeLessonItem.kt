/*
 * Lazy-list item builder that renders the lesson at a given index through CompactLessonRow,
 * passing along the captured account, access flag, time and callbacks.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class HomeLessonItem(
    private val items: List<JSONObject>,
    private val account: JSONObject?,
    private val hasSubscriptionAccess: Boolean,
    private val onOpenLesson: (String) -> Unit,
    private val now: Long,
    private val onMessage: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, so the list's item count must come from this same
        // list.
        val lesson = items[index]
        CompactLessonRow(lesson, account, hasSubscriptionAccess, onOpenLesson, now = now, onMessage = onMessage)
    }
}
