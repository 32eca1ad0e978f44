/*
 * Renders one lazy-list row per lesson index: invoke runs rowContent in the given scope, which
 * draws a LessonCard without the primary argument.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class LiveScreenSecondaryLessonItem(
    private val items: List<JSONObject>,
    private val account: JSONObject,
    private val hasSubscriptionAccess: Boolean,
    private val onOpenLesson: (String) -> Unit,
    private val now: Long,
    private val onMessage: (String) -> Unit,
) {
    @Composable
    private fun LazyItemScope.rowContent(index: Int) {
        val lesson = items[index]
        // Unlike the primary row, primary is not passed, so LessonCard's own default for it
        // applies.
        LessonCard(lesson, account, hasSubscriptionAccess, onOpenLesson, now = now, onMessage = onMessage)
    }

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        scope.rowContent(index)
    }
}
