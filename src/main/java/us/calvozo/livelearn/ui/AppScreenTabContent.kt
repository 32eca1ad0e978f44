/*
 * Renders the body of one app tab, chosen by name, inside a saveable-state scope so each tab's
 * remembered UI state survives switching away and back. The host supplies the current tab string,
 * and the matching branch builds ClassesScreen, HomeScreen, LiveScreen, TimetableScreen or, for
 * any other name, ProfileScreen. All screens share the account, lesson array, access flag and
 * callbacks held in the fields. Home and Live get a cached callback that sets showCreate, and
 * Profile gets a cached URI opener built on uriHandler.
 */
package us.calvozo.livelearn.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.UriHandler
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fields are captured once per instance; only the two MutableState holders can change what later
 * recompositions see without a new instance.
 */
internal class AppScreenTabContent(
    private val stateHolder: SaveableStateHolder,
    private val account: JSONObject,
    private val hasSubscriptionAccess: Boolean,
    private val lessons: JSONArray,
    private val onTab: (String) -> Unit,
    private val onOpenLesson: (String) -> Unit,
    private val onMessage: (String) -> Unit,
    private val showCreate: MutableState<Boolean>,
    private val onAdmin: () -> Unit,
    private val saving: Boolean,
    private val onSaveProfile: (String, String, String) -> Unit,
    private val onPlans: () -> Unit,
    private val onSignOut: () -> Unit,
    private val uriHandler: UriHandler,
    private val now: MutableState<Long>,
) : (AnimatedContentScope, String, Composer, Int) -> Unit {

    /**
     * current selects the branch; the caller's flags in changed are also used to derive the flags
     * handed to the state provider.
     */
    override fun invoke(animatedContentScope: AnimatedContentScope, current: String, composer: Composer, changed: Int) {
        // Start and end of each trace section are guarded by the same check, so a section is
        // opened and closed only while tracing is active.
        if (isTraceInProgress()) {
            traceEventStart(308353465, changed, -1, "us.calvozo.livelearn.ui.AppScreen.<anonymous>.<anonymous> (AppScreens.kt:145)")
        }
        // Each tab keeps its own saveable state, keyed by the tab name.
        (@Composable { stateHolder.SaveableStateProvider(
            current,
            rememberComposableLambda(-21230694, true, { composer: Composer, changed: Int ->
                if (changed and 3 == 2 && composer.skipping) {
                    // When the flags report no changed inputs and the composer allows skipping,
                    // the tab's earlier output is kept and none of the branches below run.
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(-21230694, changed, -1, "us.calvozo.livelearn.ui.AppScreen.<anonymous>.<anonymous>.<anonymous> (AppScreens.kt:146)")
                    }
                    // Every name other than the four listed, including an empty or misspelled one,
                    // falls through to the profile screen.
                    when (current) {
                        "Classes" -> {
                            // Each branch sits in its own replace group with a distinct key, so
                            // switching tabs discards the old branch's slots instead of matching
                            // its remembered values against another screen.
                            composer.startReplaceGroup(1572617515)
                            // Reading now.value during composition subscribes this content to the
                            // clock state, so a new time recomposes the screen with updated
                            // millis.
                            ClassesScreen(
                                account = account,
                                hasSubscriptionAccess = hasSubscriptionAccess,
                                lessons = lessons,
                                nowMillis = now.value,
                                onTab = onTab,
                                onOpenLesson = onOpenLesson,
                                onMessage = onMessage,
                                composer = composer,
                                changed = 0,
                            )
                            composer.endReplaceGroup()
                        }
                        "Home" -> {
                            composer.startReplaceGroup(1572601522)
                            composer.startReplaceGroup(1572613330)
                            // The create callback is cached in the composition and rebuilt only
                            // when a different showCreate holder is passed or nothing is cached
                            // yet, so HomeScreen sees the same lambda instance across
                            // recompositions.
                            val invalid = composer.changed(showCreate)
                            var rememberedValue = composer.rememberedValue()
                            if (invalid || rememberedValue == Composer.Empty) {
                                // The callback only sets the shared flag to true; it never sets it
                                // back to false.
                                rememberedValue = { showCreate.value = true }
                                composer.updateRememberedValue(rememberedValue)
                            }
                            composer.endReplaceGroup()
                            // Home is the only branch that also receives onAdmin; passing 0 as the
                            // flags gives each screen no change information, so it compares its
                            // arguments itself.
                            HomeScreen(
                                account = account,
                                hasSubscriptionAccess = hasSubscriptionAccess,
                                lessons = lessons,
                                nowMillis = now.value,
                                onTab = onTab,
                                onOpenLesson = onOpenLesson,
                                onMessage = onMessage,
                                onCreate = rememberedValue as () -> Unit,
                                onAdmin = onAdmin,
                                composer = composer,
                                changed = 0,
                            )
                            composer.endReplaceGroup()
                        }
                        "Live" -> {
                            composer.startReplaceGroup(1572643207)
                            // Live repeats Home's caching with its own group key, so the two tabs
                            // keep separate cached callbacks that both set the same showCreate
                            // flag.
                            composer.startReplaceGroup(1572655058)
                            val invalid = composer.changed(showCreate)
                            var rememberedValue = composer.rememberedValue()
                            if (invalid || rememberedValue == Composer.Empty) {
                                rememberedValue = { showCreate.value = true }
                                composer.updateRememberedValue(rememberedValue)
                            }
                            composer.endReplaceGroup()
                            // Unlike Home, Live gets no onAdmin callback.
                            LiveScreen(
                                account = account,
                                hasSubscriptionAccess = hasSubscriptionAccess,
                                lessons = lessons,
                                nowMillis = now.value,
                                onTab = onTab,
                                onOpenLesson = onOpenLesson,
                                onMessage = onMessage,
                                onCreate = rememberedValue as () -> Unit,
                                composer = composer,
                                changed = 0,
                            )
                            composer.endReplaceGroup()
                        }
                        "Timetable" -> {
                            // Timetable, like Classes, gets neither a create callback nor onAdmin,
                            // only the shared data and navigation callbacks.
                            composer.startReplaceGroup(1572630381)
                            TimetableScreen(
                                account = account,
                                hasSubscriptionAccess = hasSubscriptionAccess,
                                lessons = lessons,
                                nowMillis = now.value,
                                onTab = onTab,
                                onOpenLesson = onOpenLesson,
                                onMessage = onMessage,
                                composer = composer,
                                changed = 0,
                            )
                            composer.endReplaceGroup()
                        }
                        else -> {
                            // The profile branch takes saving, onSaveProfile, onPlans and
                            // onSignOut instead of lessons and the clock.
                            composer.startReplaceGroup(1572657735)
                            composer.startReplaceGroup(1572668439)
                            // changedInstance compares the handler by identity, so the opener is
                            // rebuilt only when a different UriHandler object arrives or none is
                            // cached.
                            val invalid = composer.changedInstance(uriHandler)
                            var rememberedValue = composer.rememberedValue()
                            if (invalid || rememberedValue == Composer.Empty) {
                                // The cached opener forwards every URI string unchanged to
                                // uriHandler.openUri.
                                rememberedValue = { uri: String -> uriHandler.openUri(uri) }
                                composer.updateRememberedValue(rememberedValue)
                            }
                            composer.endReplaceGroup()
                            // The cast restores the function type of the cached value, which the
                            // composer stores untyped.
                            ProfileScreen(
                                account = account,
                                saving = saving,
                                hasSubscriptionAccess = hasSubscriptionAccess,
                                onSaveProfile = onSaveProfile,
                                onPlans = onPlans,
                                onSignOut = onSignOut,
                                onOpenUri = rememberedValue as (String) -> Unit,
                                composer = composer,
                                changed = 0,
                            )
                            composer.endReplaceGroup()
                        }
                    }
                    // Closes the inner trace section opened before the when, after whichever
                    // branch ran.
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            }) as @Composable () -> Unit,
        ) } as (Composer, Int) -> Unit)(composer, changed)
        // Closes the outer section for the whole call once the state provider has composed the
        // tab.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
