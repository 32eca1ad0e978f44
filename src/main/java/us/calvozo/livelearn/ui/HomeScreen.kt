/*
 * The Home tab: top bar, greeting with the live or next class, the hero card (join when allowed,
 * links to Timetable and Classes), quick actions chosen by role, and the Up next list. HomeScreen
 * is called in lowered form by AppScreenTabContent, so it takes the composer and runs its body
 * through a composable lambda; homeList is the list HomeListContent builds.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lessons not yet ended split into live ones and the rest (Up next, whose first is the next
 * class); onCreate opens the create-lesson form.
 */
fun HomeScreen(
    account: JSONObject,
    hasSubscriptionAccess: Boolean,
    lessons: JSONArray,
    nowMillis: Long,
    onTab: (String) -> Unit,
    onOpenLesson: (String) -> Unit,
    onMessage: (String) -> Unit,
    onCreate: () -> Unit,
    onAdmin: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    // The body is a @Composable lambda that is cast to a plain function of the composer and change
    // flags and then called at once with the caller's composer and changed. The body therefore
    // runs in the caller's composition even though HomeScreen itself carries no @Composable mark.
    // The cast is unchecked, so the suppression keeps it quiet.
    @Suppress("UNCHECKED_CAST")
    (@Composable {
        // Parsing and sorting are remembered with lessons as the key, so they run again only when
        // the lessons argument changes. The sort is by startMillis ascending, which puts the
        // earliest lesson first in every list taken from all. Because nowMillis is not a key, the
        // time-dependent filtering stays outside remember and is redone on every recomposition.
        val all = remember(lessons) { lessons.toLessonList().sortedBy { it.startMillis() } }
        // isAvailable drops lessons that can no longer be shown, and partition keeps the sorted
        // order in both halves. Example: ended 9:00, live 10:00 and future 14:00 give live =
        // [10:00] and upcoming = [14:00].
        val (live, upcoming) = all.filter { it.isAvailable(nowMillis) }.partition { it.isLive(nowMillis) }
        // The subject count covers every lesson, ended ones included, and ignores blank names.
        // Example: "Maths", "Maths", "" and "Art" count as 2.
        val subjects = all.map { it.optString("subject_name") }.filter { it.isNotBlank() }.distinct().size
        // The content is a HomeListContent object whose arguments follow homeList's parameter
        // order. The next class is the first of upcoming, which is the earliest lesson that is not
        // live and not over, or null when there is none.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp, 12.dp, 20.dp, 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = HomeListContent(
                upcoming, account, onOpenLesson, account.firstName(), all, upcoming.firstOrNull(), live, subjects,
                onTab, nowMillis, onCreate, onAdmin, hasSubscriptionAccess, onMessage,
            ),
        )
    } as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * Emits the Home rows in a fixed order: top bar, header, hero card and quick actions, then the Up
 * next header and rows only when upcoming is not empty.
 */
internal fun homeList(
    upcoming: List<JSONObject>,
    account: JSONObject,
    onOpenLesson: (String) -> Unit,
    name: String,
    all: List<JSONObject>,
    next: JSONObject?,
    live: List<JSONObject>,
    subjects: Int,
    onTab: (String) -> Unit,
    nowMillis: Long,
    onCreate: () -> Unit,
    onAdmin: () -> Unit,
    hasAccess: Boolean,
    onMessage: (String) -> Unit,
    scope: LazyListScope,
) {
    with(scope) {
        // Each row builds a content object from its arguments and invokes it with the item's
        // LazyItemScope as this.
        item { HomeTopBar(account, onTab)(this) }
        item { HomeHeader(name, live, next)(this) }
        // The hero gets both live and next, so it can prefer a live class and fall back to the
        // next one.
        item { HomeHeroCard(live, next, all, subjects, onOpenLesson, onTab, nowMillis, account)(this) }
        item { HomeQuickActions(account, onTab, onCreate, onAdmin)(this) }
        if (upcoming.isNotEmpty()) {
            item { HomeUpNextHeader(onTab)(this) }
            // Keys are each lesson's "id", read through HomeItemKey by index into upcoming. Lazy
            // lists reject a key that is used twice, so ids must be distinct within upcoming. A
            // lesson with no id gets the empty string as its key.
            items(upcoming.size, key = HomeItemKey({ it.optString("id") }, upcoming), contentType = HomeItemContentType(HomeNullContentType, upcoming)) {
                // The row receives the whole upcoming list and its index, and picks its own lesson
                // from them.
                HomeLessonItem(upcoming, account, hasAccess, onOpenLesson, nowMillis, onMessage)(this, it)
            }
        }
    }
}

/**
 * The dark card at the top of Home: the live class, else the next one, with a join button when
 * it may be entered, counts of classes, live classes and subjects, and links to the timetable
 * and the class list.
 */
@Composable
fun HeroCard(
    live: JSONObject?,
    next: JSONObject?,
    nextCanJoin: Boolean,
    totalClasses: Int,
    liveCount: Int,
    subjectCount: Int,
    onOpenLesson: (String) -> Unit,
    onOpenSchedule: () -> Unit,
    onOpenClasses: () -> Unit,
) {
    // A live lesson takes priority. The next lesson is shown only when live is null, and lesson is
    // null only when both are.
    val lesson = live ?: next
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp))
            .background(Brush.linearGradient(listOf(ForestDeep, forest))).padding(20.dp),
    ) {
        // The eyebrow uses the same priority as lesson: live first, then next, then the empty
        // wording.
        Text(
            when {
                live != null -> "LIVE NOW"
                next != null -> "NEXT CLASS"
                else -> "NO CLASSES SCHEDULED"
            },
            color = Lime,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(lesson?.lessonTitle() ?: "Nothing on your timetable yet", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(4.dp))
        Text(
            lesson?.let { it.subjectName() + " · " + prettyWhen(it.startsAt()) } ?: "New classes will appear here.",
            color = ForestSoft,
            fontSize = 13.sp,
        )
        // The button appears for any live lesson. For a lesson that is only next, it appears only
        // when nextCanJoin is true. Example: live = null, next set and nextCanJoin = false shows
        // no button. The tap hands the id straight to onOpenLesson.
        if (lesson != null && (live != null || nextCanJoin)) {
            Spacer(Modifier.height(14.dp))
            Button(
                onClick = { onOpenLesson(lesson.optString("id")) },
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Lime, contentColor = ForestDeep),
            ) { Text("Join class", fontWeight = FontWeight.Bold) }
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth()) {
            // Three stat columns each take weight 1f, so they split the width into equal thirds
            // whatever the digits.
            listOf("$totalClasses" to "classes", "$liveCount" to "live", "$subjectCount" to "subjects").forEach { (count, label) ->
                Column(Modifier.weight(1f)) {
                    Text(count, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Text(label, color = ForestSoft, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // clickable comes before padding, so the 6dp vertical padding is part of the tap
            // target.
            Text("Open timetable", Modifier.clickable(role = Role.Button, onClick = onOpenSchedule).padding(vertical = 6.dp), color = Lime, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("Browse classes", Modifier.clickable(role = Role.Button, onClick = onOpenClasses).padding(vertical = 6.dp), color = Lime, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Two action tiles by role: teachers start a lesson, administrators open their tools, students
 * go to Live; everyone else gets the timetable.
 */
@Composable
fun QuickActions(role: String, onTab: (String) -> Unit, onStartLesson: () -> Unit, onAdmin: () -> Unit) {
    // The Timetable tile is built once and used as the second tile in every branch.
    val timetable = QuickAction("Timetable", "Your week", Icons.Filled.CalendarMonth, forest) { onTab("Timetable") }
    // Only the exact labels "Teacher" and "Administrator" change the first tile. Every other
    // label, students included, gets the Live classes tile, so there are always two tiles.
    val actions = when (roleLabel(role)) {
        "Teacher" -> listOf(QuickAction("Start lesson", "Go live now", Icons.Filled.Videocam, emerald, onStartLesson), timetable)
        "Administrator" -> listOf(QuickAction("Admin tools", "Manage LiveLearn", Icons.Filled.AdminPanelSettings, emerald, onAdmin), timetable)
        else -> listOf(QuickAction("Live classes", "Join what is on", Icons.Filled.PlayCircle, emerald) { onTab("Live") }, timetable)
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        actions.forEach { action ->
            val shape = RoundedCornerShape(20.dp)
            Column(
                Modifier.weight(1f).clip(shape).background(surfaceWhite).border(1.dp, line, shape)
                    .clickable(role = Role.Button, onClick = action.onClick).padding(14.dp),
            ) {
                // The icon sits on its accent colour at 12% alpha, so each tile's tint follows its
                // accent.
                Box(Modifier.size(36.dp).clip(CircleShape).background(action.accent.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
                    Icon(action.icon, null, Modifier.size(20.dp), tint = action.accent)
                }
                Spacer(Modifier.height(10.dp))
                Text(action.title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                Text(action.subtitle, color = muted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * "Good morning" from five to noon, "Good afternoon" until five, else "Good evening", by device
 * time.
 */
fun greetingForNow(): String =
    when (LocalTime.now().hour) {
        in 5..11 -> "Good morning"
        in 12..16 -> "Good afternoon"
        else -> "Good evening"
    }
