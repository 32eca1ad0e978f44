/*
 * Carries upcoming and past lesson lists, a title, account and profile objects, tags, a count, a
 * fixed time and navigation, plans and sign-out callbacks as lazy-list content; invoking it passes
 * everything to lazyList35, scope last.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyListScope
import org.json.JSONObject

class LazyListContent35(
    private val upcoming: List<JSONObject>,
    private val account: JSONObject,
    private val onOpenLesson: (String) -> Unit,
    private val title: String,
    private val past: List<JSONObject>,
    private val profile: JSONObject,
    private val tags: List<String>,
    private val count: Int,
    private val onTab: (String) -> Unit,
    private val nowMillis: Long,
    private val onPlans: () -> Unit,
    private val onSignOut: () -> Unit,
    private val hasAccess: Boolean,
    private val onMessage: (String) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // Argument order matches the constructor except that the receiving scope is appended at
        // the end.
        lazyList35(upcoming, account, onOpenLesson, title, past, profile, tags, count, onTab, nowMillis, onPlans, onSignOut, hasAccess, onMessage, scope)
    }
}
