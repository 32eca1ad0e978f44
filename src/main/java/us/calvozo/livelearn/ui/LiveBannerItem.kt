/*
 * Lazy-list item showing a live banner; only the count of live lessons is passed on, not the
 * lessons themselves.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class LiveBannerItem(private val live: List<JSONObject>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        LiveBanner(live.size)
    }
}
