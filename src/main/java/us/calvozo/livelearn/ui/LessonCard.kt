/*
 * The two ways the tab lists draw a lesson: LessonCard, a full card, and CompactLessonRow, a row
 * with a date block. Both show the subject colour, title, time, access label (with a lock when
 * the account cannot enter a paid lesson) and a LIVE / OPEN / ENDED badge, and a tap hands the
 * lesson id to onOpenLesson, which decides whether the classroom opens.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * A lesson card; primary draws it on the dark forest fill used for lessons live now.
 */
@Composable
fun LessonCard(
    lesson: JSONObject,
    account: JSONObject,
    hasSubscriptionAccess: Boolean,
    onOpenLesson: (String) -> Unit,
    primary: Boolean = false,
    now: Long,
    onMessage: (String) -> Unit,
) {
    // The colour comes from the subject name, so lessons of the same subject share a dot and label
    // colour.
    val colour = subjectColor(lesson.subjectName())
    val shape = RoundedCornerShape(22.dp)
    // The order is clip, background, border, clickable, then padding. The ripple stays inside the
    // rounded shape, and the inner padding is part of the tap area.
    Column(
        Modifier.fillMaxWidth().clip(shape).background(if (primary) forest else surfaceWhite)
            .border(1.dp, if (primary) forest else line, shape)
            .clickable(role = Role.Button) { openLesson(lesson, onOpenLesson, onMessage) }
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(colour))
            Spacer(Modifier.width(8.dp))
            // weight(1f) lets the subject name take the spare width, which pushes the badge to the
            // row's end.
            Text(lesson.subjectName(), Modifier.weight(1f), color = if (primary) Lime else colour, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The badge may draw nothing, and then the subject text fills the whole row.
            LessonBadge(lesson, now)
        }
        Spacer(Modifier.height(8.dp))
        Text(lesson.lessonTitle(), color = if (primary) Color.White else ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(4.dp))
        // Blank parts are dropped before joining. A missing teacher_name reads as "" through
        // optString and adds no trailing separator.
        Text(
            listOf(prettyWhen(lesson.startsAt()), lesson.durationLabel(), lesson.optString("teacher_name")).filter { it.isNotBlank() }.joinToString(" · "),
            color = if (primary) ForestSoft else muted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(10.dp))
        // Access text is white on the dark primary fill and forest otherwise.
        AccessLabel(lesson, account, hasSubscriptionAccess, if (primary) Color.White else forest)
    }
}

/**
 * A lesson row: day and month in the subject colour, then title, time, subject and access.
 */
@Composable
fun CompactLessonRow(
    lesson: JSONObject,
    account: JSONObject?,
    hasSubscriptionAccess: Boolean,
    onOpenLesson: (String) -> Unit,
    now: Long,
    onMessage: (String) -> Unit,
) {
    val colour = subjectColor(lesson.subjectName())
    val shape = RoundedCornerShape(18.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(surfaceWhite).border(1.dp, line, shape)
            .clickable(role = Role.Button) { openLesson(lesson, onOpenLesson, onMessage) }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 48dp square tinted with the subject colour at 12% alpha holds the day number over the
        // short month.
        Column(
            Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(colour.copy(alpha = 0.12f)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(dayNumber(lesson.startsAt()), color = colour, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            Text(monthShort(lesson.startsAt()), color = colour, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // One line here, against two in LessonCard, keeps every row the same height.
            Text(lesson.lessonTitle(), color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                listOf(timeLabel(lesson.startsAt()), lesson.subjectName(), lesson.durationLabel()).filter { it.isNotBlank() }.joinToString(" · "),
                color = muted,
                fontSize = 12.sp,
                maxLines = 1,
            )
            Spacer(Modifier.height(4.dp))
            // account may be null here, and AccessLabel then skips the ownership check.
            AccessLabel(lesson, account, hasSubscriptionAccess, forest)
        }
        LessonBadge(lesson, now)
    }
}

// A lesson without an id cannot be opened; onMessage says so.
private fun openLesson(lesson: JSONObject, onOpenLesson: (String) -> Unit, onMessage: (String) -> Unit) {
    // optString returns "" for a missing id, so missing and blank ids both get the message instead
    // of opening.
    val id = lesson.optString("id")
    if (id.isBlank()) onMessage("This lesson is not available yet.") else onOpenLesson(id)
}

@Composable
private fun LessonBadge(lesson: JSONObject, now: Long) {
    // The checks run in order, so a lesson that is both live and joinable shows LIVE. A lesson
    // that matches none returns before anything is drawn.
    val label = when {
        lesson.isLive(now) -> "LIVE"
        lesson.hasEnded(now) -> "ENDED"
        lesson.isJoinable(now) -> "OPEN"
        else -> return
    }
    Text(
        label,
        Modifier.clip(RoundedCornerShape(50)).background(if (label == "ENDED") soft else LimeSoft).padding(horizontal = 8.dp, vertical = 3.dp),
        color = forest,
        fontSize = 10.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.8.sp,
    )
}

// Paid lessons show a lock unless the account subscribes or teaches the lesson.
@Composable
private fun AccessLabel(lesson: JSONObject, account: JSONObject?, hasSubscriptionAccess: Boolean, colour: Color) {
    // A lesson is locked only when all three hold: it is not free, the account has no subscription
    // access, and the account does not own it. A null account counts as not owning it. Example: a
    // paid lesson with no subscription, taught by this account, shows unlocked.
    val locked = !lesson.isFreeAccess() && !hasSubscriptionAccess && !(account != null && lesson.isOwnedBy(account))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description. The label text beside it carries the meaning.
        Icon(if (locked) Icons.Filled.Lock else Icons.Filled.LockOpen, null, Modifier.size(14.dp), tint = colour)
        Spacer(Modifier.width(4.dp))
        // The text comes from accessLabel whether the lesson is locked or not.
        Text(lesson.accessLabel(), color = colour, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
