/*
 * The Classes tab: every lesson as a card in start order, with two filter pills (free lessons,
 * lessons live now) that narrow the list. ClassesScreen is called in lowered form by
 * AppScreenTabContent; classesList is the list ClassesListContent builds.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * All lessons, narrowed by the pills the user turned on.
 */
fun ClassesScreen(
    account: JSONObject,
    hasSubscriptionAccess: Boolean,
    lessons: JSONArray,
    nowMillis: Long,
    onTab: (String) -> Unit,
    onOpenLesson: (String) -> Unit,
    onMessage: (String) -> Unit,
    composer: Composer,
    changed: Int,
) {
    @Suppress("UNCHECKED_CAST")
    (@Composable {
        val all = remember(lessons) { lessons.toLessonList().sortedBy { it.startMillis() } }
        val freeOnly = rememberSaveable { mutableStateOf(false) }
        val liveOnly = rememberSaveable { mutableStateOf(false) }
        val classes = all.filter { (!freeOnly.value || it.isFreeAccess()) && (!liveOnly.value || it.isLive(nowMillis)) }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp, 12.dp, 20.dp, 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = ClassesListContent(all, account, onOpenLesson, freeOnly, liveOnly, classes, hasSubscriptionAccess, onTab, nowMillis, onMessage),
        )
    } as (Composer, Int) -> Unit)(composer, changed)
}

internal fun classesList(
    lessons: List<JSONObject>,
    account: JSONObject,
    onOpenLesson: (String) -> Unit,
    freeOnly: MutableState<Boolean>,
    liveOnly: MutableState<Boolean>,
    classes: List<JSONObject>,
    hasAccess: Boolean,
    onTab: (String) -> Unit,
    nowMillis: Long,
    onMessage: (String) -> Unit,
    scope: LazyListScope,
) {
    with(scope) {
        item { AppTopBar("Classes", account) { onTab("Profile") } }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterPill("All", !freeOnly.value && !liveOnly.value) { freeOnly.value = false; liveOnly.value = false }
                FilterPill("Free", freeOnly.value) { freeOnly.value = !freeOnly.value }
                FilterPill("Live now", liveOnly.value) { liveOnly.value = !liveOnly.value }
            }
        }
        if (classes.isEmpty()) {
            item { Text(if (lessons.isEmpty()) "No classes yet." else "No classes match these filters.", color = muted, fontSize = 14.sp) }
        }
        items(classes.size, key = { classes[it].optString("id") }) {
            ClassLessonItem(classes, account, hasAccess, onOpenLesson, nowMillis, onMessage)(this, it)
        }
    }
}
