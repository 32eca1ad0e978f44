/*
 * Shows the app top bar titled "Timetable" for the given account, which may be null, and routes
 * the profile action to the "Profile" tab.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class TimetableAppBarItem(
    private val account: JSONObject?,
    private val onTab: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Rebuilt only when onTab changes, so AppTopBar otherwise receives the same lambda.
        val onProfile = remember(onTab) { { onTab("Profile") } }
        AppTopBar("Timetable", account, onProfile)
    }
}
