/*
 * Draws a single lazy-list item showing the app top bar titled Profile, passing the account it was
 * built with.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class ProfileScreenTopBarItem(
    private val account: JSONObject,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AppTopBar("Profile", account)
    }
}
