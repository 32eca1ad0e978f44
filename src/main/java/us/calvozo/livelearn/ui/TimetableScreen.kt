/*
 * The Timetable tab: lessons not yet ended, grouped by day (Today, Tomorrow, then dates), each as
 * a row with its time. TimetableScreen is called in lowered form by AppScreenTabContent;
 * timetableList is the list TimetableListContent builds.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * One day of the timetable: that day's lessons in start order, keyed by the day's date.
 */
typealias StudentClassScheduleEntry = List<JSONObject>

fun TimetableScreen(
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
        val list = all.filterNot { it.hasEnded(nowMillis) }
        val days: Map<String, StudentClassScheduleEntry> = list.groupBy { it.dateKey() }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp, 12.dp, 20.dp, 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = TimetableListContent(list, days, account, onTab, hasSubscriptionAccess, onOpenLesson, nowMillis, onMessage),
        )
    } as (Composer, Int) -> Unit)(composer, changed)
}

internal fun timetableList(
    list: List<JSONObject>,
    map: Map<String, StudentClassScheduleEntry>,
    account: JSONObject,
    onItem: (String) -> Unit,
    hasAccess: Boolean,
    onLesson: (String) -> Unit,
    nowMillis: Long,
    onMessage: (String) -> Unit,
    scope: LazyListScope,
) {
    with(scope) {
        item { with(TimetableAppBarItem(account, onItem)) { invoke() } }
        if (list.isEmpty()) item { Text("No classes scheduled yet.", color = muted, fontSize = 14.sp) }
        map.forEach { (day, lessons) ->
            item { SectionHeader(dayLabel(day)) }
            items(lessons.size, key = { lessons[it].optString("id") }) {
                CompactLessonRow(lessons[it], account, hasAccess, onLesson, now = nowMillis, onMessage = onMessage)
            }
        }
    }
}
