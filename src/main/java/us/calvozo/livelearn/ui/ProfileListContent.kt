/*
 * Captures the account, the first name, last name and phone field states, save and plans
 * callbacks, a saving flag, the sign-out confirmation flag and the legal-link opener as lazy-list
 * content; invoking it hands them, with the LazyListScope last, to profileList.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ProfileListContent(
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
        // The MutableState holders themselves are passed, not their values, so profileList reads
        // and writes their current values when it runs.
        profileList(account, first, last, phone, hasAccess, onSave, saving, onPlans, confirmSignOut, onOpenLegal, scope)
    }
}
