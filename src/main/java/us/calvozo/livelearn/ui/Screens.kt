/*
 * Turns loosely typed lesson and account JSON into the values screens show: epoch-millisecond
 * times, status checks, labels and date strings. The timing checks build on one another.
 * parseInstantMillis feeds startMillis and endsAtMillis, and hasEnded, isAvailable, isLive and
 * isJoinable combine those against a `now` that callers can inject. Date labels read the first ten
 * characters of a timestamp as an ISO date and take the time from fixed positions, so no zone
 * offset is ever applied. Missing or unparseable input gives zero, empty strings or placeholder
 * text instead of throwing.
 */
package us.calvozo.livelearn.ui

import androidx.compose.ui.graphics.Color
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Lessons (other than general meetings) can be joined this long before they start.
private const val JOIN_WINDOW_MS = 15 * 60_000L

fun JSONArray.toObjectList(): List<JSONObject> =
    buildList {
        val source = this@toObjectList
        for (i in 0 until source.length()) {
            // Entries that are not objects are skipped, so result indexes can differ from the
            // source array.
            val item = source.optJSONObject(i) ?: continue
            add(item)
        }
    }

fun JSONArray.toLessonList(): List<JSONObject> =
    toObjectList()

fun parseInstantMillis(raw: String): Long {
    if (raw.isBlank()) return 0L
    // The strict UTC instant form is tried first, then the offset form such as "+02:00". Anything
    // else, including a bare date, yields 0, which every caller treats as unknown.
    return runCatching { Instant.parse(raw).toEpochMilli() }
        .getOrElse {
            runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }
                .getOrElse { 0L }
        }
}

fun JSONObject.startMillis(): Long =
    parseInstantMillis(startsAt())

fun JSONObject.endsAtMillis(): Long {
    // An explicit ends_at wins. Otherwise the end is start plus duration, so a 10:00 start with
    // duration_minutes 45 ends at 10:45. A negative duration counts as zero, which makes the end
    // equal the start.
    val explicitEnd = parseInstantMillis(optString("ends_at"))
    if (explicitEnd > 0L) return explicitEnd
    val start = startMillis()
    if (start <= 0L) return 0L
    return start + optInt("duration_minutes").coerceAtLeast(0) * 60_000L
}

fun JSONObject.isScheduledStatus(): Boolean {
    val status = optString("status").lowercase(Locale.getDefault())
    // A missing or blank status counts as scheduled.
    return status.isBlank() || status == "scheduled"
}

fun JSONObject.hasEnded(now: Long = System.currentTimeMillis()): Boolean {
    val end = endsAtMillis()
    // An unknown end (0) never counts as ended.
    return end > 0L && now >= end
}

fun JSONObject.isAvailable(now: Long = System.currentTimeMillis()): Boolean =
    isScheduledStatus() && !hasEnded(now)

fun JSONObject.isLive(now: Long = System.currentTimeMillis()): Boolean {
    if (!isAvailable(now)) return false
    val start = startMillis()
    val end = endsAtMillis()
    // With no ends_at and a zero duration, end equals start, so this range is empty and the lesson
    // is never live.
    return start > 0L && now >= start && now < end
}

fun JSONObject.isJoinable(now: Long = System.currentTimeMillis()): Boolean {
    if (!isAvailable(now)) return false
    val end = endsAtMillis()
    // General meetings can be joined at any time before their end, even before they start.
    if (optBoolean("is_general_meeting")) return end > 0L && now < end
    val start = startMillis()
    // For example, a 10:00 start opens joining at 09:45, and joining stays open until the end.
    return start > 0L && now >= start - JOIN_WINDOW_MS && now < end
}

fun JSONObject.isOwnedBy(account: JSONObject): Boolean {
    val accountId = account.optString("id").takeIf(String::isNotBlank) ?: return false
    val teacherValue = opt("teacher")
    // teacher may be a nested object holding an id or a bare id value; numbers are compared
    // through toString. Blank ids never match.
    val teacherId = when (teacherValue) {
        is JSONObject -> teacherValue.optString("id")
        null, JSONObject.NULL -> ""
        else -> teacherValue.toString()
    }
    return teacherId.isNotBlank() && teacherId == accountId
}

fun JSONObject.isFreeAccess(): Boolean =
    optBoolean("is_free") || optBoolean("is_general_meeting")

fun JSONObject.accessLabel(): String =
    when {
        // General meetings are checked first, so they win over is_free.
        optBoolean("is_general_meeting") -> "Free · open to everyone"
        optBoolean("is_free") -> "Free lesson"
        else -> "Subscribers / VIP"
    }

fun JSONObject.displayName(): String {
    // Blank name parts are dropped. If both are blank, the email local part is used, so "sam.k"
    // becomes "Sam.k".
    val full = listOf(optString("first_name"), optString("last_name")).filter { it.isNotBlank() }.joinToString(" ")
    if (full.isNotBlank()) return full
    val email = optString("email")
    if (email.isNotBlank()) {
        return email.substringBefore("@").replaceFirstChar {
            it.uppercase(Locale.ROOT)
        }
    }
    return "Learner"
}

fun JSONObject.firstName(): String =
    optString("first_name").ifBlank { displayName().substringBefore(" ") }

fun JSONObject.roleLabel(): String =
    roleLabel(optString("role"))

fun roleLabel(role: String): String =
    when (role.uppercase(Locale.ROOT)) {
        "LECTURER", "TEACHER" -> "Teacher"
        "ADMIN" -> "Administrator"
        else -> "Student"
    }

fun JSONObject.lessonTitle(): String =
    optString("title").ifBlank { "Learning session" }

fun JSONObject.subjectName(): String =
    optString("subject_name").ifBlank { "Learning session" }

fun JSONObject.startsAt(): String =
    optString("starts_at")

fun JSONObject.durationLabel(): String {
    val minutes = optInt("duration_minutes")
    return if (minutes > 0) "$minutes min" else ""
}

/**
 * Takes the date part of the timestamp as written, with no zone conversion.
 */
fun JSONObject.dateKey(): String = startsAt().take(10)

fun JSONObject.statusLabel(): String =
    optString("status").replace('_', ' ').trim().uppercase(Locale.getDefault())

private fun parseDate(raw: String): LocalDate? =
    runCatching { LocalDate.parse(raw.take(10)) }.getOrNull()

fun dateShort(raw: String): String =
    parseDate(raw)?.format(DateTimeFormatter.ofPattern("d MMM", Locale.getDefault())) ?: raw.take(10)

fun dayLabel(raw: String): String {
    val date = parseDate(raw) ?: return "Scheduled"
    val today = LocalDate.now()
    // This compares against the device's current local date.
    return when (date) {
        today -> "Today"
        today.plusDays(1) -> "Tomorrow"
        else -> date.format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.getDefault()))
    }
}

fun dayNumber(raw: String): String =
    parseDate(raw)?.format(DateTimeFormatter.ofPattern("dd", Locale.getDefault())) ?: "--"

fun monthShort(raw: String): String =
    parseDate(raw)?.format(DateTimeFormatter.ofPattern("MMM", Locale.getDefault()))?.uppercase(Locale.getDefault()) ?: ""

fun timeLabel(raw: String): String =
    if (raw.length >= 16 && (raw[10] == 'T' || raw[10] == ' ')) raw.substring(11, 16) else ""

fun prettyWhen(raw: String): String {
    if (raw.isBlank()) return "Time to be confirmed"
    val d = dateShort(raw)
    val t = timeLabel(raw)
    return listOf(d, t).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "Time to be confirmed" }
}

fun subjectColor(subject: String): Color {
    // The first case-insensitive substring match wins, so "biochemistry" gets the bio colour
    // rather than chem.
    return when {
        subject.contains("math", true) -> Color(0xFF2F6BD8)
        subject.contains("bio", true) -> emerald
        subject.contains("chem", true) -> Color(0xFF7A4FC9)
        subject.contains("phys", true) -> Color(0xFFC46A12)
        subject.contains("english", true) -> Color(0xFF2C7C8A)
        subject.contains("history", true) -> Color(0xFF9A5B36)
        else -> emerald
    }
}
