/*
 * Draws a single lazy-list item showing the profile hero for the account it was built with.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class ProfileScreenHeroItem(
    private val account: JSONObject,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ProfileHero(account)
    }
}
