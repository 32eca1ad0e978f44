/*
 * Packages the same title, account, lesson and schedule arrays, status flags, callbacks, index and
 * count as a composable function object. Each call hands every field, in declaration order, to
 * composable15 and appends the Composer and change flags received from the caller.
 */
package us.calvozo.livelearn.ui

import androidx.compose.runtime.Composer
import org.json.JSONArray
import org.json.JSONObject

class ComposableContent15(
    private val title: String,
    private val account: JSONObject,
    private val lessons: JSONArray,
    private val schedule: JSONArray,
    private val hasAccess: Boolean,
    private val saving: Boolean,
    private val loading: Boolean,
    private val onTab: (String) -> Unit,
    private val onCreate: () -> Unit,
    private val onOpenLesson: (String) -> Unit,
    private val onSave: (String, String, String) -> Unit,
    private val onSubmit: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onSignOut: () -> Unit,
    private val onMessage: (String) -> Unit,
    private val onRefresh: () -> Unit,
    private val index: Int,
    private val count: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        // Nothing is computed here, and all fields are fixed at construction, so showing new data
        // needs a new instance.
        composable15(title, account, lessons, schedule, hasAccess, saving, loading, onTab, onCreate, onOpenLesson, onSave, onSubmit, onSignOut, onMessage, onRefresh, index, count, composer, changed)
    }
}
