/*
 * Lazy-list item heading the Upcoming section; like the Opening now header, its Timetable action
 * calls onTab with Timetable.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LiveUpcomingHeader(private val onTab: (String) -> Unit) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SectionHeader("Upcoming", "Timetable") { onTab("Timetable") }
    }
}
