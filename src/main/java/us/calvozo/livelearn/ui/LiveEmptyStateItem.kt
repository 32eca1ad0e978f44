/*
 * Lazy-list item showing the live empty state, whose action asks onTab to switch to the Timetable
 * tab.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LiveEmptyStateItem(private val onTab: (String) -> Unit) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        LiveEmptyState { onTab("Timetable") }
    }
}
