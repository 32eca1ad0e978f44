/*
 * Lazy-list item that draws the app top bar titled Live for the given account; its action switches
 * to the Profile tab through onTab.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class LiveProfileTopBar(
    private val account: JSONObject?,
    private val onTab: (String) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        AppTopBar("Live", account) { onTab("Profile") }
    }
}
