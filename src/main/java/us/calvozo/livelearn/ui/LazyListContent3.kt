/*
 * Captures the account, three visibility state holders, save and navigation callbacks, a saving
 * flag and a mutable clock as lazy-list content; invoking it hands them, with the LazyListScope
 * last, to lazyList3.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class LazyListContent3(
    private val account: JSONObject,
    private val showCreate: MutableState<Boolean>,
    private val showFilter: MutableState<Boolean>,
    private val showSearch: MutableState<Boolean>,
    private val hasAccess: Boolean,
    private val onSave: (String, String, String) -> Unit,
    private val saving: Boolean,
    private val onPlans: () -> Unit,
    private val now: MutableState<Long>,
    private val onTab: (String) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // The MutableState holders themselves are passed, not their values, so lazyList3 reads and
        // writes their current values when it runs.
        lazyList3(account, showCreate, showFilter, showSearch, hasAccess, onSave, saving, onPlans, now, onTab, scope)
    }
}
