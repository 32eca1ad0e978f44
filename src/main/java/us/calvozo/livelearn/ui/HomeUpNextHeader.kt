/*
 * Shows the "Up next" section header as a lazy-list item; its Timetable action switches tabs
 * through onTab.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeUpNextHeader(
    private val onTab: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionHeader("Up next", "Timetable", onClick = { onTab("Timetable") })
    }
}
