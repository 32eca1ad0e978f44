/*
 * Renders the home quick-action row as a lazy-list item, choosing the actions from the account's
 * role.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class HomeQuickActions(
    private val account: JSONObject,
    private val onTab: (String) -> Unit,
    private val onStartLesson: () -> Unit,
    private val onAdmin: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // optString returns an empty string instead of throwing when the key is absent.
        val role = account.optString("role")
        QuickActions(role, onTab, onStartLesson, onAdmin)
    }
}
