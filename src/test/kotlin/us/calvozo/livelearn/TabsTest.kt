/*
 * The tabs-and-lessons jobs through MainActivity against the stand-in backend: Home, Live, Classes,
 * Timetable, Profile, creating a lesson and opening one; then the rules they rest on (which lessons
 * count as live, opening now or upcoming; who may open a lesson; what a new lesson posts).
 */
package us.calvozo.livelearn

import android.content.Context
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import us.calvozo.livelearn.backend.BackendStandIn
import us.calvozo.livelearn.ui.greetingForNow

/**
 * Backend accounts; signIn derives each password from the part before "@", so TEACHER signs in
 * with "teacher-pass-1".
 */
private const val TEACHER = "teacher@livelearn.test"
private const val ADMIN = "admin@livelearn.test"
private const val STUDENT = "student@livelearn.test"

// A tall screen, so every lazy list item is composed without scrolling.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class TabsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Both are lateinit, and stop checks isInitialized, so a test that fails before session does
     * not fail again in teardown.
     */
    private lateinit var backend: BackendStandIn
    private lateinit var c: ActivityController<MainActivity>
    /**
     * A getter, so each use reads the controller's current activity.
     */
    private val a get() = c.get()
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("livelearn_session", Context.MODE_PRIVATE)

    // A live activity left behind keeps the next test's screen from drawing.
    @After fun stop() { if (::c.isInitialized) c.pause().stop().destroy(); idleUntil(300) { false }; if (::backend.isInitialized) backend.stop() }

    /**
     * Advances the Compose clock a whole second per call, because autoAdvance is off after signIn.
     */
    private fun frame() = rule.mainClock.advanceTimeBy(1_000)
    /**
     * An exact match, unlike a substring search, so "Later" does not match "Later today".
     */
    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * The top edge in root coordinates of the first matching node; comparing two of these checks
     * the order on screen, and it throws if the text is missing.
     */
    private fun top(text: String) = rule.onAllNodesWithText(text).onFirst().fetchSemanticsNode().boundsInRoot.top
    /**
     * A frame is advanced on every poll, so text that appears only after a recomposition is still
     * found.
     */
    private fun tap(text: String) { idleUntil { frame(); has(text) }; rule.onAllNodesWithText(text).onLast().performClick(); frame() }
    /**
     * Only a selectable node, such as a navigation tab, matches, so a card or heading with the
     * same text is never clicked.
     */
    private fun tab(name: String) { rule.onNode(hasText(name) and isSelectable()).performClick(); frame() }
    private fun onTab(name: String) = rule.onNode(hasText(name) and isSelectable()).assertIsSelected()
    /**
     * The reset clears older toasts so only one raised by action counts; the result is null if
     * none appears within 10 s.
     */
    private fun toastAfter(action: () -> Unit): String? {
        ShadowToast.reset(); action(); idleUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }
    /**
     * nextStartedActivity takes the intent off the queue, so each call checks the next started
     * activity; the intent is returned so its extras can be read.
     */
    private fun assertOpened(l: JSONObject) = shadowOf(a).nextStartedActivity!!.also {
        assertEquals(ClassroomActivity::class.java.name, it.component?.className); assertEquals(l.getString("id"), it.getStringExtra("lesson_id"))
    }
    /**
     * Negative minutes give a time in the past: inMin(-10) is ten minutes ago.
     */
    private fun inMin(minutes: Long): Instant = Instant.now().plusSeconds(minutes * 60)
    /**
     * The list as the signed-in account sees it, read through the app's own request method.
     */
    private fun lessons() = a.request("GET", "/classrooms/lessons/", null, true).getJSONArray("results")
    /**
     * Values joined with "|"; a JSON null prints as "null", which the general-meeting check
     * expects for subject.
     */
    private fun fields(l: JSONObject, vararg keys: String) = keys.joinToString("|") { l.get(it).toString() }
    /**
     * Formats starts_at as the list shows it, such as "10 Mar · 10:00", keeping the offset the
     * server wrote.
     */
    private fun shownTime(l: JSONObject) = OffsetDateTime.parse(l.getString("starts_at")).format(DateTimeFormatter.ofPattern("d MMM · HH:mm"))

    /** Posts a lesson as the signed-in teacher; subject null makes a general meeting. */
    private fun lesson(title: String, start: Instant, free: Boolean = true, subject: Int? = 1): JSONObject =
        a.request("POST", "/classrooms/lessons/", JSONObject().put("title", title).put("subject", subject ?: JSONObject.NULL)
            .put("is_general_meeting", subject == null).put("is_free", free).put("duration_minutes", 60).put("starts_at", start.toString()), true)

    private fun signIn(email: String) {
        // Spinners and the tabs' clock run forever: frames advance only when a test says so.
        rule.mainClock.autoAdvance = false
        tap("Sign in"); rule.onNodeWithText("Email").performTextInput(email)
        // The password is the part before "@" plus "-pass-1", matching the backend's accounts.
        rule.onNodeWithText("Password").performTextInput(email.substringBefore("@") + "-pass-1")
        tap("Sign in")
        assertTrue(idleUntil { a.screen == Screen.App }); frame()
    }
    /**
     * Sign out and sign in run on the same activity, so its intent and state carry over between
     * accounts.
     */
    private fun switchTo(email: String) { a.signOut(); rule.waitForIdle(); frame(); signIn(email) }

    /** Signs [email] in on Home; lessons made by [build] are posted by the teacher beforehand. */
    private fun session(email: String, build: (() -> Unit)? = null) {
        // Each test gets a fresh backend, so lessons from other tests never appear.
        backend = startBackend()
        c = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { a.screen != Screen.Boot }
        // With no lessons to build, the account signs in directly.
        if (build == null) return signIn(email)
        // Lessons are posted with the signed-in account's token, so the teacher signs in first,
        // posts them, and then hands over to email.
        signIn(TEACHER); build(); switchTo(email)
    }

    /**
     * Algebra started ten minutes ago and is live; Poetry, in two hours under subject 3, is the Up
     * next row.
     */
    @Test fun homeGreetsShowsTheLiveClassQuickActionsAndUpNext() {
        lateinit var live: JSONObject
        session(STUDENT) { live = lesson("Algebra", inMin(-10)); lesson("Poetry", inMin(120), subject = 3) }
        assertTrue(has("${greetingForNow()}, Sam") && has("Class live now.") && has("LIVE NOW"))
        // The live class is the hero, not an Up next row.
        assertEquals(1, rule.onAllNodesWithText("Algebra").fetchSemanticsNodes().size)
        assertTrue(top("Up next") < top("Poetry"))
        tap("Join class"); assertOpened(live)
        // Two hours ahead is outside the 15-minute opening window, so tapping Poetry raises a
        // toast instead of opening the classroom.
        assertTrue(toastAfter { tap("Poetry") }!!.startsWith("This classroom opens 15 minutes"))
        tap("Browse classes"); onTab("Classes")
        tab("Home"); tap("Open timetable"); onTab("Timetable")
        tab("Home"); tap("Live classes"); onTab("Live")
    }

    /**
     * Starting begins 8 s after posting, inside the 15-minute window, so it opens now; Later, two
     * hours away, is upcoming; a student gets no start button.
     */
    @Test fun liveShowsTheBannerOpeningNowAndUpcomingAndFollowsTheClock() {
        var starts = Instant.EPOCH
        session(STUDENT) { starts = Instant.now().plusSeconds(8); lesson("Starting", starts); lesson("Later", inMin(120)) }
        tab("Live")
        assertTrue(has("No classes live right now"))
        assertTrue(top("Opening now") < top("Starting") && top("Starting") < top("Upcoming") && top("Upcoming") < top("Later"))
        assertFalse(has("Start a live lesson"))
        // Once the start passes, the next tick of the tab clock shows the lesson live.
        Thread.sleep(maxOf(0, starts.toEpochMilli() - System.currentTimeMillis() + 300))
        // The lessons are only sorted again when the tab's own clock ticks on the Compose clock;
        // 31 s of Compose time is enough for a tick.
        rule.mainClock.advanceTimeBy(31_000)
        assertTrue(has("1 class live now")); assertFalse(has("Opening now"))
    }

    /**
     * Subject 1 appears as Mathematics and subject 2 as Physics; a null subject makes a general
     * meeting, shown as a learning session that is free to everyone.
     */
    @Test fun classesListsEveryLessonWithAccessAndTimeAndFilters() {
        lateinit var optics: JSONObject
        session(STUDENT) { lesson("Algebra", inMin(-10)); optics = lesson("Optics", inMin(120), free = false, subject = 2); lesson("Assembly", inMin(180), subject = null) }
        tab("Classes")
        assertTrue(has("Mathematics") && has("Free lesson") && has("LIVE"))
        assertTrue(has("Learning session") && has("Free · open to everyone"))
        assertTrue(has("Physics") && has("Subscribers / VIP") && has("${shownTime(optics)} · 60 min · Tom Teacher"))
        // Free hides the paid Optics; Live now keeps only Algebra, the lesson that has started;
        // All brings all three back.
        tap("Free"); assertFalse(has("Optics")); assertTrue(has("Algebra") && has("Assembly"))
        tap("Live now"); assertFalse(has("Assembly")); assertTrue(has("Algebra"))
        tap("All"); assertTrue(has("Algebra") && has("Optics") && has("Assembly"))
    }

    /**
     * Starts are written in UTC on dates counted from today's UTC date; Gone ended an hour ago.
     */
    @Test fun timetableGroupsComingLessonsByDayWithTimes() {
        val today = LocalDate.now(ZoneOffset.UTC)
        session(STUDENT) {
            lesson("Late", Instant.parse("${today}T23:59:00Z")); lesson("Morning", Instant.parse("${today.plusDays(1)}T09:00:00Z"))
            lesson("Far", Instant.parse("${today.plusDays(3)}T10:30:00Z"), subject = 2); lesson("Gone", inMin(-120))
        }
        tab("Timetable")
        val far = today.plusDays(3).format(DateTimeFormatter.ofPattern("EEE, d MMM"))
        // Headers and rows read as time, subject and length; the list already sorted by screen
        // position proves they are stacked in this order.
        val tops = listOf("Today", "23:59 · Mathematics · 60 min", "Tomorrow", "09:00 · Mathematics · 60 min", far, "10:30 · Physics · 60 min").map(::top)
        assertEquals(tops.sorted(), tops)
        assertFalse(has("Gone"))
    }

    /**
     * The typed first name " Samuel " is stored as "Samuel", so spaces are trimmed before the
     * profile is sent.
     */
    @Test fun profileShowsTheAccountSavesDetailsAndOpensLegalLinksAndPlans() {
        session(STUDENT); tab("Profile")
        assertTrue(has("Sam Student") && has("student@livelearn.test") && has("No active subscription"))
        rule.onNodeWithText("First name").apply { performTextClearance(); performTextInput(" Samuel ") }
        rule.onNodeWithText("Phone").apply { performTextClearance(); performTextInput("+256711111111") }
        assertEquals("Profile updated.", toastAfter { tap("Save profile") })
        assertEquals("Samuel|+256711111111", fields(backend.account(STUDENT), "first_name", "phone_number"))
        frame(); assertTrue(has("Samuel Student"))
        // Each label opens a view intent whose last path part is the page named beside it.
        listOf("Privacy" to "privacy-policy", "Terms" to "terms-of-service", "Delete account" to "delete-account").forEach { (label, page) ->
            tap(label); assertEquals("https://legal.example/$page", shadowOf(a).nextStartedActivity.dataString)
        }
        tap("View plans"); assertEquals(Screen.Plans, a.screen)
    }

    /**
     * The teacher's form turns the chosen subject into the title "Physics Class", the typed title
     * (trimmed) into topic and the description into subtopic, and posts a start within a minute of
     * now.
     */
    @Test fun teacherStartsALessonThatGoesLiveAndARefusalShowsItsMessage() {
        session(TEACHER); tab("Live")
        assertTrue(has("No classes live right now") && has("Nothing opening now"))
        tap("See timetable"); onTab("Timetable"); assertTrue(has("No classes scheduled yet."))
        tab("Home"); tap("Start lesson"); assertTrue(has("Choose a class type."))
        tap("Physics"); tap("Subscribers"); tap("45 min")
        rule.onNodeWithText("Title").performTextInput(" Optics "); rule.onNodeWithText("Description").performTextInput("Lenses")
        assertEquals("Your lesson is live.", toastAfter { tap("Start lesson now") })
        val posted = lessons().getJSONObject(0)
        assertOpened(posted)
        assertEquals("Physics Class|Physics|Optics|Lenses|45|false|false", fields(posted, "title", "subject_name", "topic", "subtopic", "duration_minutes", "is_free", "is_general_meeting"))
        assertTrue(Math.abs(Instant.parse(posted.getString("starts_at")).toEpochMilli() - System.currentTimeMillis()) < 60_000)
        assertTrue(idleUntil { frame(); has("1 class live now") }); onTab("Live")
        // The server no longer takes this account as a teacher: its refusal is shown as given.
        backend.account(TEACHER).put("role", "student")
        tap("Start a live lesson"); tap("General meeting")
        assertEquals("Only teachers can start lessons.", toastAfter { tap("Start general meeting") })
        assertFalse(a.creating)
    }

    /**
     * Over ended an hour ago, Early is two hours out, Algebra is a free lesson that is live, and
     * Optics is a live paid lesson that this unsubscribed student is not allowed into.
     */
    @Test fun openingALessonRefusesEndedAndEarlyOnesAsksForAPlanElseStartsTheClassroom() {
        lateinit var early: JSONObject; lateinit var free: JSONObject
        session(STUDENT) { lesson("Over", inMin(-120)); early = lesson("Early", inMin(120)); free = lesson("Algebra", inMin(-5)); lesson("Optics", inMin(-5), free = false) }
        tab("Classes")
        assertEquals("This lesson has ended. It is no longer available to join.", toastAfter { tap("Over") })
        assertEquals("This classroom opens 15 minutes before the lesson starts (${shownTime(early)}).", toastAfter { tap("Early") })
        tap("Algebra")
        val intent = assertOpened(free)
        // The classroom receives the same tokens the session keeps in its preferences.
        assertEquals(prefs.getString("access", ""), intent.getStringExtra("access_token"))
        assertEquals(prefs.getString("refresh", ""), intent.getStringExtra("refresh_token"))
        tap("Optics")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing && dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("subscriber library"))
        // The dialog's positive button is View plans, and it leads to the Plans screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).apply { assertEquals("View plans", text) }.performClick()
        ShadowLooper.idleMainLooper(); assertEquals(Screen.Plans, a.screen)
    }

    /**
     * Closed is live by the clock but ended by the server, so ending follows the status as well as
     * the time.
     */
    @Test fun liveOpeningNowAndUpcomingFollowStartEndAndStatus() {
        session(STUDENT) {
            lesson("Now", inMin(-5)); lesson("Soon", inMin(14)); lesson("Later", inMin(16)); lesson("Meeting", inMin(180), subject = null)
            lesson("Over", inMin(-120)); a.request("POST", "/classrooms/lessons/${lesson("Closed", inMin(-5)).getString("id")}/end/", null, true)
        }
        // Home: the live lesson is the hero; the rest not ended are Up next.
        assertTrue(has("LIVE NOW") && top("Now") < top("Up next") && top("Up next") < top("Soon"))
        assertTrue(has("Later") && has("Meeting")); assertFalse(has("Over") || has("Closed"))
        // Live: started and not ended; opening 15 minutes before (general meetings any time); the rest upcoming.
        tab("Live")
        assertTrue(has("1 class live now") && top("Now") < top("Opening now"))
        // Soon (14 minutes away) and Meeting (a general meeting three hours out) open now; Later
        // (16 minutes away) falls just outside the 15-minute window.
        assertTrue(listOf("Opening now", "Soon", "Meeting", "Upcoming", "Later").map(::top).zipWithNext().all { (x, y) -> x < y })
        assertFalse(has("Over") || has("Closed"))
        // Timetable leaves out ended lessons; Classes keeps them, marked ENDED.
        tab("Timetable"); assertFalse(has("Over") || has("Closed")); assertTrue(has("Now"))
        tab("Classes")
        // Now is the single LIVE badge; Soon and Meeting are OPEN; Over and Closed are ENDED.
        listOf("LIVE" to 1, "OPEN" to 2, "ENDED" to 2).forEach { (badge, n) -> assertEquals(n, rule.onAllNodesWithText(badge).fetchSemanticsNodes().size) }
    }

    /**
     * Early and Optics are paid; Over has ended.
     */
    @Test fun ownersAdminsAndSubscribersPassWhereOthersAreRefused() {
        lateinit var early: JSONObject; lateinit var over: JSONObject; lateinit var paid: JSONObject
        session(TEACHER) { early = lesson("Early", inMin(120), free = false); over = lesson("Over", inMin(-120)); paid = lesson("Optics", inMin(-5), free = false) }
        // The owner may enter a paid lesson before it opens, but not one that has ended.
        tab("Classes"); tap("Early"); assertOpened(early)
        assertTrue(toastAfter { tap("Over") }!!.startsWith("This lesson has ended."))
        // Administrators skip every check; their Home tool is announced.
        switchTo(ADMIN); tab("Classes"); tap("Over"); assertOpened(over)
        tab("Home"); assertEquals("Administrator tools are being prepared for the native app.", toastAfter { tap("Admin tools") })
        // A subscribed student enters a paid lesson.
        backend.account(STUDENT).put("has_access", true)
        // Setting has_access on the backend before sign-in makes the profile show an active
        // subscription and lets the student into the paid lesson.
        switchTo(STUDENT); tab("Profile"); assertTrue(has("Subscription active"))
        tab("Classes"); tap("Optics"); assertOpened(paid)
    }

    /**
     * The general meeting ignores the typed title and the Subscribers choice: it posts as "General
     * Meeting", free, with no subject, an empty topic and 60 minutes.
     */
    @Test fun aGeneralMeetingPostsNoSubjectOrTopicIsFreeAndASecondTapIsIgnored() {
        session(TEACHER); tap("Start lesson")
        rule.onNodeWithText("Title").performTextInput("Ignored"); tap("Subscribers"); tap("General meeting")
        assertTrue(has("Free and open to everyone."))
        // Calling the button's click action directly lets both taps run inside one UI-thread
        // block, before any redraw.
        val start = rule.onNodeWithText("Start general meeting").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        // The stand-in serves under its own lock, so holding it keeps the first start in flight for the second tap.
        synchronized(backend) { rule.runOnUiThread { start(); start() } }
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "Your lesson is live." })
        // A single lesson on the server shows the second call posted nothing.
        val all = lessons(); assertEquals(1, all.length())
        val posted = all.getJSONObject(0)
        assertEquals("General Meeting|null|true|true||60", fields(posted, "title", "subject", "is_general_meeting", "is_free", "topic", "duration_minutes"))
    }
}
