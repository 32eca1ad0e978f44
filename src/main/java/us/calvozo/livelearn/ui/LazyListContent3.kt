/*
 * Captures the account, the first name, last name and phone field states, save and plans
 * callbacks, a saving flag, the sign-out confirmation flag and the legal-link opener as lazy-list
 * content; invoking it hands them, with the LazyListScope last, to lazyList3.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class LazyListContent3(
    private val account: JSONObject,
    private val first: MutableState<String>,
    private val last: MutableState<String>,
    private val phone: MutableState<String>,
    private val hasAccess: Boolean,
    private val onSave: (String, String, String) -> Unit,
    private val saving: Boolean,
    private val onPlans: () -> Unit,
    private val confirmSignOut: MutableState<Boolean>,
    private val onOpenLegal: (String) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // The MutableState holders themselves are passed, not their values, so lazyList3 reads and
        // writes their current values when it runs.
        lazyList3(account, first, last, phone, hasAccess, onSave, saving, onPlans, confirmSignOut, onOpenLegal, scope)
    }
}
