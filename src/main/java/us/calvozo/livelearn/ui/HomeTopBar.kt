/*
 * Renders the Home top bar as a lazy-list item; its profile action switches to the "Profile" tab
 * through onTab.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class HomeTopBar(
    private val account: JSONObject,
    private val onTab: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AppTopBar("Home", account, onOpenProfile = { onTab("Profile") })
    }
}
