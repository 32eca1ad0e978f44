/*
 * Bundles a screen's title, account, lesson and schedule arrays, saving and loading flags,
 * callbacks, index and count into one object usable as composable content that takes a Composer
 * and change flags. Invoking it forwards every field in declaration order to composable13,
 * followed by the composer and flags it was given.
 */
package us.calvozo.livelearn.ui

import androidx.compose.runtime.Composer
import org.json.JSONArray
import org.json.JSONObject

class ComposableContent13(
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
        // The change flags pass through unaltered, so composable13 sees exactly the caller's
        // change information.
        composable13(title, account, lessons, schedule, hasAccess, saving, loading, onTab, onCreate, onOpenLesson, onSave, onSubmit, onSignOut, onMessage, onRefresh, index, count, composer, changed)
    }
}
