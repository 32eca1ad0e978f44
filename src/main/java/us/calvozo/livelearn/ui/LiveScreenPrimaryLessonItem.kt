/*
 * Renders one lazy-list row per lesson index: invoke runs rowContent in the given scope, which
 * draws a LessonCard with primary set to true.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class LiveScreenPrimaryLessonItem(
    private val items: List<JSONObject>,
    private val account: JSONObject,
    private val hasSubscriptionAccess: Boolean,
    private val onOpenLesson: (String) -> Unit,
    private val now: Long,
    private val onMessage: (String) -> Unit,
) {
    @Composable
    private fun LazyItemScope.rowContent(index: Int) {
        // The index must be within items or the list access throws; every other argument is passed
        // to LessonCard exactly as given at construction.
        val lesson = items[index]
        LessonCard(lesson, account, hasSubscriptionAccess, onOpenLesson, primary = true, now = now, onMessage = onMessage)
    }

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        scope.rowContent(index)
    }
}
