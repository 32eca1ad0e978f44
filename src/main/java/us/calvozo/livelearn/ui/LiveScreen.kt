/*
 * The Live tab: a banner with the number of lessons live now, "Start a live lesson" for teachers,
 * the live lessons as cards, those opening now (joinable but not started), the empty state
 * linking to the timetable when neither exists, and the upcoming lessons. LiveScreen is called in
 * lowered form by AppScreenTabContent; liveList is the list LiveListContent builds.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Of the lessons not yet ended: live ones, joinable ones not yet live (opening now), and the
 * rest (upcoming); onCreate opens the create-lesson form.
 */
fun LiveScreen(
    account: JSONObject,
    hasSubscriptionAccess: Boolean,
    lessons: JSONArray,
    nowMillis: Long,
    onTab: (String) -> Unit,
    onOpenLesson: (String) -> Unit,
    onMessage: (String) -> Unit,
    onCreate: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    // As in HomeScreen, the @Composable body is cast and called with the caller's composer and
    // changed flags.
    @Suppress("UNCHECKED_CAST")
    (@Composable {
        // The parse and ascending sort are redone only when lessons changes. The time-based
        // filters below are redone on every recomposition.
        val all = remember(lessons) { lessons.toLessonList().sortedBy { it.startMillis() } }
        // Every list below is taken from open, so ended lessons never appear on this tab.
        val open = all.filter { it.isAvailable(nowMillis) }
        val live = open.filter { it.isLive(nowMillis) }
        // Opening needs joinable and not live, and upcoming needs not joinable, so no lesson is in
        // both.
        val opening = open.filter { !it.isLive(nowMillis) && it.isJoinable(nowMillis) }
        val upcoming = open.filterNot { it.isJoinable(nowMillis) }
        // Only the exact label "Teacher" gets the Start a live lesson row.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp, 12.dp, 20.dp, 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = LiveListContent(
                account.roleLabel() == "Teacher", upcoming, live, opening, account, onOpenLesson, onCreate,
                hasSubscriptionAccess, onTab, nowMillis, onMessage,
            ),
        )
    } as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * The order is top bar, banner, optional teacher button, live cards, opening group, empty state,
 * then upcoming.
 */
internal fun liveList(
    teacher: Boolean,
    upcoming: List<JSONObject>,
    live: List<JSONObject>,
    opening: List<JSONObject>,
    account: JSONObject,
    onOpenLesson: (String) -> Unit,
    onCreate: () -> Unit,
    hasAccess: Boolean,
    onTab: (String) -> Unit,
    nowMillis: Long,
    onMessage: (String) -> Unit,
    scope: LazyListScope,
) {
    with(scope) {
        item { LiveProfileTopBar(account, onTab)(this) }
        item { LiveBannerItem(live)(this) }
        if (teacher) item { LiveStartLessonButton(onCreate)(this) }
        // The live cards have no header of their own. With an empty live list this block emits
        // nothing. Keys are lesson ids, which must be distinct within live.
        items(live.size, key = LiveNowItemKey({ it.optString("id") }, live), contentType = LiveNowItemContentType(LiveNowNullContentType, live)) {
            LiveScreenPrimaryLessonItem(live, account, hasAccess, onOpenLesson, nowMillis, onMessage)(this, it)
        }
        if (opening.isNotEmpty()) {
            item { LiveOpeningNowHeader(onTab)(this) }
            // This block uses its own key and content-type classes over opening, and the ids must
            // be distinct within opening.
            items(opening.size, key = OpeningNowItemKey({ it.optString("id") }, opening), contentType = OpeningNowItemContentType(OpeningNowNullContentType, opening)) {
                LiveScreenSecondaryLessonItem(opening, account, hasAccess, onOpenLesson, nowMillis, onMessage)(this, it)
            }
        }
        // The empty state depends only on live and opening. It still appears when upcoming lessons
        // follow.
        if (live.isEmpty() && opening.isEmpty()) item { LiveEmptyStateItem(onTab)(this) }
        if (upcoming.isNotEmpty()) {
            item { LiveUpcomingHeader(onTab)(this) }
            items(upcoming.size, key = LiveScreenItemKey({ it.optString("id") }, upcoming), contentType = LiveScreenItemContentType(UpcomingNullContentType, upcoming)) {
                LiveLessonItem(upcoming, account, hasAccess, onOpenLesson, nowMillis, onMessage)(this, it)
            }
        }
    }
}

/**
 * The banner at the top of Live saying how many lessons are live now.
 */
@Composable
fun LiveBanner(count: Int) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp))
            .background(Brush.horizontalGradient(listOf(ForestDeep, emerald))).padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is lime only when at least one class is live.
        Box(Modifier.size(10.dp).clip(CircleShape).background(if (count > 0) Lime else mutedSoft))
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                when (count) {
                    0 -> "No classes live right now"
                    1 -> "1 class live now"
                    else -> "$count classes live now"
                },
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Text("Classrooms open 15 minutes before the start.", color = ForestSoft, fontSize = 12.sp)
        }
    }
}

/**
 * Shown when nothing is live or opening; "See timetable" runs onClick.
 */
@Composable
fun LiveEmptyState(onClick: () -> Unit) {
    val shape = RoundedCornerShape(22.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(surfaceWhite).border(1.dp, line, shape).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Nothing opening now", color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(4.dp))
        Text("Your next classes are on the timetable.", color = muted, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        // Padding after clickable makes the 8dp around the text part of the tap target.
        Text(
            "See timetable",
            Modifier.clickable(role = Role.Button, onClick = onClick).padding(8.dp),
            color = emerald,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
