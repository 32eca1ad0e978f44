/*
 * The lesson and account rules in ui/Screens.kt that the tabs and openClassroom rest on.
 */
package us.calvozo.livelearn.ui

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The rules are extension and top-level functions that take a JSONObject lesson, so these tests
 * need neither Robolectric nor a backend.
 */
class LessonRulesTest {
    private val start = "2026-03-10T10:00:00Z"
    private val startMs = parseInstantMillis(start)
    /**
     * starts_at is always set to start; any pair given overrides it or adds a field.
     */
    private fun lesson(vararg pairs: Pair<String, Any>) = JSONObject().put("starts_at", start).apply { pairs.forEach { put(it.first, it.second) } }

    /**
     * For 45 minutes, joining runs from start minus 900,000 ms (inclusive) up to the end at start
     * plus 2,700,000 ms (exclusive).
     */
    @Test fun joinWindowOpensFifteenMinutesBeforeAndClosesAtTheEnd() {
        val l = lesson("duration_minutes" to 45)
        assertFalse(l.isJoinable(startMs - 15 * 60_000 - 1))
        assertTrue(l.isJoinable(startMs - 15 * 60_000))
        assertTrue(l.isJoinable(startMs + 44 * 60_000))
        assertFalse(l.isJoinable(startMs + 45 * 60_000))
        // General meetings open any time before their end; other statuses never open.
        assertTrue(lesson("duration_minutes" to 45, "is_general_meeting" to true).isJoinable(startMs - 3 * 3_600_000))
        assertFalse(lesson("duration_minutes" to 45, "status" to "ended").isJoinable(startMs))
        assertFalse(lesson("duration_minutes" to 45, "status" to "cancelled").isAvailable(startMs))
    }

    /**
     * ends_at wins over the duration (10:30 rather than 10:45); a negative duration gives an end
     * equal to the start; an offset is applied; a date-only string parses to 0.
     */
    @Test fun endComesFromEndsAtElseStartPlusDuration() {
        assertEquals(parseInstantMillis("2026-03-10T10:30:00Z"), lesson("duration_minutes" to 45, "ends_at" to "2026-03-10T10:30:00Z").endsAtMillis())
        assertEquals(startMs + 45 * 60_000, lesson("duration_minutes" to 45).endsAtMillis())
        assertEquals(startMs, lesson("duration_minutes" to -5).endsAtMillis())
        assertEquals(parseInstantMillis("2026-03-10T08:00:00Z"), parseInstantMillis("2026-03-10T10:00:00+02:00"))
        assertEquals(0L, parseInstantMillis("2026-03-10"))
    }

    /**
     * The end instant itself already counts as ended; with no duration, the end equals the start
     * and nothing is ever live.
     */
    @Test fun endedAndLiveFollowTheEnd() {
        val l = lesson("duration_minutes" to 45)
        assertFalse(l.hasEnded(startMs + 44 * 60_000))
        assertTrue(l.hasEnded(startMs + 45 * 60_000))
        assertTrue(l.isLive(startMs))
        assertFalse(l.isLive(startMs - 1))
        // An unknown end never counts as ended, and a zero-length lesson is never live.
        assertFalse(JSONObject().hasEnded(Long.MAX_VALUE))
        assertFalse(lesson().isLive(startMs))
    }

    /**
     * An id matches whether it is a number or a string, bare or inside a teacher object; missing
     * ids never match.
     */
    @Test fun ownerIsTheTeacherIdGivenBareOrNested() {
        val account = JSONObject().put("id", "7")
        assertTrue(lesson("teacher" to 7).isOwnedBy(account))
        assertTrue(lesson("teacher" to JSONObject().put("id", "7")).isOwnedBy(account))
        assertFalse(lesson("teacher" to "8").isOwnedBy(account))
        assertFalse(lesson().isOwnedBy(JSONObject()))
    }

    /**
     * With a blank first name the email's local part is used and capitalised; with no fields at
     * all the name is "Learner".
     */
    @Test fun accessLabelAndDisplayName() {
        assertEquals("Free · open to everyone", lesson("is_general_meeting" to true, "is_free" to true).accessLabel())
        assertEquals("Free lesson", lesson("is_free" to true).accessLabel())
        assertEquals("Subscribers / VIP", lesson().accessLabel())
        assertEquals("Ada Byron", JSONObject().put("first_name", "Ada").put("last_name", "Byron").displayName())
        assertEquals("Sam.k", JSONObject().put("first_name", " ").put("email", "sam.k@x.test").displayName())
        assertEquals("Learner", JSONObject().displayName())
        assertEquals("Teacher", roleLabel("lecturer"))
        assertEquals("Administrator", roleLabel("admin"))
    }

    /**
     * Labels use the date and time as written, without converting the offset; text that cannot be
     * parsed falls back to "Scheduled", "" or "Time to be confirmed".
     */
    @Test fun dateLabelsReadTheTimestampAsWritten() {
        val today = java.time.LocalDate.now()
        assertEquals("Today", dayLabel("${today}T23:30:00+05:00"))
        assertEquals("Tomorrow", dayLabel("${today.plusDays(1)}T01:00:00Z"))
        assertEquals("Scheduled", dayLabel("soon"))
        assertEquals("10:00", timeLabel(start))
        assertEquals("", timeLabel("2026-03-10"))
        assertEquals("10", dayNumber(start))
        assertEquals("Time to be confirmed", prettyWhen(""))
    }
}
