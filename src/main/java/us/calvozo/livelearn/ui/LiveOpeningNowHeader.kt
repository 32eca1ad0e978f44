/*
 * Lazy-list item heading the Opening now section, with a Timetable action that routes to the
 * Timetable tab through onTab.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LiveOpeningNowHeader(private val onTab: (String) -> Unit) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SectionHeader("Opening now", "Timetable") { onTab("Timetable") }
    }
}
