/*
 * Lazy-list item showing a primary button to start a live lesson; tapping it calls onStartLesson
 * directly, with no arguments.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LiveStartLessonButton(
    private val onStartLesson: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        PrimaryButton("Start a live lesson", onClick = onStartLesson)
    }
}
