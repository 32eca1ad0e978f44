/*
 * The classroom's jobs through ClassroomActivity, started with MainActivity's extras, with a
 * teacher's and a student's activity on one lesson of the stand-in backend (one process, so both
 * meet in the LiveKit stand-in's room): join, chat, microphone, camera, screen share, raised hand,
 * reactions, speaking permission, end lesson, network bars and the subscription prompt; then the
 * rules they rest on (the speaking-permission filter, the status reset, the speaking summary).
 */
package us.calvozo.livelearn

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.track.Track
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import us.calvozo.livelearn.backend.BackendStandIn

/**
 * Login picks the password by comparing against TEACHER, so any email other than this one is sent
 * with the student's password.
 */
private const val TEACHER = "teacher@livelearn.test"
private const val STUDENT = "student@livelearn.test"
/**
 * Class name that the microphone tests compare with the component of each started or stopped
 * service.
 */
private val SERVICE = LiveLearnMicrophoneService::class.java.name

/**
 * Each test drives real ClassroomActivity instances with native graphics, so windows lay out,
 * expose semantics and draw into bitmaps. JUnit builds a fresh instance per test, so lesson, clock
 * and opened start over each time.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
class ClassroomTest {
    /**
     * Assigned in start and stopped in stop, so each test talks to its own backend.
     */
    private lateinit var backend: BackendStandIn
    /**
     * Every controller built by open is kept here, so stop can destroy all of them, including
     * activities a test already saw finishing.
     */
    private val opened = mutableListOf<ActivityController<ClassroomActivity>>()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Id of the current test's lesson. open defaults to it, so newLesson or classroom must assign
     * it before open is called without an id.
     */
    private var lesson = ""
    /**
     * Looper time that pump last advanced to. Each pump step idles the main looper by the wall
     * time elapsed since this value, so looper time follows real time across calls.
     */
    private var clock = System.currentTimeMillis()

    // As compose's test rule does: an infinite frame loop (a popup's position watch) ends at once
    // instead of keeping the main looper busy forever.
    @Before fun start() {
        // Applies to every window created while the test runs; stop puts LifecycleAware back so
        // later tests in the same JVM get the normal recomposer.
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException("no infinite loops in tests")
        }) }
        backend = startBackend()
    }

    // Destroying leaves the stand-in's room, which the next test's lesson-1 would otherwise share;
    // pumping then lets Compose's main-thread dispatcher finish before Robolectric drops its queue.
    @After fun stop() {
        // Each destroy is wrapped in runCatching, so one that throws does not keep the others from
        // running or stop the backend from being stopped.
        opened.forEach { runCatching { it.destroy() } }; pump(500); backend.stop()
        WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
    }

    /**
     * Talks to the backend directly as a client would, bypassing the app, using the base URL in
     * the livelearn.api system property and an optional bearer token.
     */
    private fun call(token: String?, method: String, path: String, body: JSONObject? = null): JSONObject {
        val c = URL("${System.getProperty("livelearn.api")}/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        body?.let { b -> c.doOutput = true; c.outputStream.use { it.write(b.toString().toByteArray()) } }
        // Status codes below 300 read the body and others read the error stream, so refusals such
        // as the ended-lesson detail still come back as a JSONObject. A body that is not JSON
        // throws.
        return JSONObject((if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText())
    }
    /**
     * Logs in afresh on every call and returns only the access token.
     */
    private fun login(email: String) = call(null, "POST", "auth/token/", JSONObject().put("email", email)
        .put("password", if (email == TEACHER) "teacher-pass-1" else "student-pass-1")).getString("access")
    /**
     * Creates a 60-minute lesson as the teacher and returns its id. free = false makes it paid,
     * which drives the subscription-prompt test.
     */
    private fun newLesson(free: Boolean = true) = call(login(TEACHER), "POST", "classrooms/lessons/",
        JSONObject().put("subject", "1").put("title", "Algebra").put("duration_minutes", 60).put("is_free", free)).getString("id")

    /** Opens the classroom as MainActivity.openClassroom does: lesson_id, access_token, refresh_token. */
    private fun open(email: String, id: String = lesson): ClassroomActivity {
        val intent = Intent(app, ClassroomActivity::class.java).putExtra("lesson_id", id)
            .putExtra("access_token", login(email)).putExtra("refresh_token", "r")
        // setup() takes the activity through create, start and resume. The controller is recorded
        // in opened so stop destroys it.
        return Robolectric.buildActivity(ClassroomActivity::class.java, intent).setup().also { opened += it }.get()
    }
    /** A new free lesson with the teacher and the student in it, seeing each other, media allowed. */
    private fun classroom(): Pair<ClassroomActivity, ClassroomActivity> {
        lesson = newLesson()
        // The teacher joins first, and each side waits for its own header text before the next one
        // opens.
        val t = open(TEACHER).also { see(it, "Teaching live") }
        val s = open(STUDENT).also { see(it, "Live lesson") }
        // Permissions are granted only after both sides have joined, so joining runs without them,
        // as in the join test. Later unmute, camera and share taps then find them granted.
        shadowOf(app).grantPermissions(RECORD_AUDIO, CAMERA)
        // Waits until the teacher's list counts the student, so both sides see each other before a
        // test acts.
        see(t, "Participants (1)")
        return t to s
    }

    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        // Reads WindowManagerGlobal's private mViews list to reach every attached window root,
        // including popup menus outside an activity's decor view. toList copies it, so windows
        // opening later do not disturb iteration.
        val g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        return (g.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(g) as List<View>).toList()
    }
    /**
     * Depth-first search for Compose roots. A root that is also a ViewGroup is searched below as
     * well.
     */
    private fun roots(v: View): List<RootForTest> = listOfNotNull(v as? RootForTest) +
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
    private fun nodes(v: View): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // Uses the unmerged tree, so a text inside a clickable parent is still its own node with
        // its own label.
        roots(v).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }
    /**
     * Labels are the node's text pieces followed by its content descriptions, so icon-only buttons
     * can be found by their description.
     */
    private fun labels(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    private fun texts(v: View) = nodes(v).flatMap(::labels)
    private fun texts(a: Activity) = texts(a.window.decorView)
    /**
     * Substring match, used by see. tap needs an exact label instead.
     */
    private fun shows(a: Activity, t: String) = texts(a).any { t in it }

    /**
     * Runs the main looper for [ms] of real time with its clock kept in step (the app's delays run
     * partly on the looper, partly on real time), laying out every window.
     */
    private fun pump(ms: Long = 100) {
        // Loops until ms of wall time has passed. Being a do-while, pump(0) still runs one step.
        val end = System.currentTimeMillis() + ms
        do {
            Thread.sleep(10)
            val now = System.currentTimeMillis()
            // At least 1 ms per step. For example, if 40 ms passed since clock, the looper idles
            // 40 ms; then clock moves to now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(1, now - clock))); clock = now
            // Lays out every window after each step, so newly composed nodes are in the semantics
            // tree before the next search.
            windows().forEach { w -> roots(w).forEach { it.measureAndLayoutForTest() } }
        } while (now < end)
    }
    private fun until(ms: Long = 8_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        // Checks done after each 100 ms pump. On timeout it returns false rather than failing,
        // leaving the assertion to the caller.
        while (System.currentTimeMillis() < end) { pump(); if (done()) return true }
        return false
    }
    /**
     * On failure, the message lists every text the activity currently shows.
     */
    private fun see(a: Activity, t: String, ms: Long = 8_000) =
        assertTrue("'$t' not in ${texts(a)}", until(ms) { shows(a, t) })
    private fun tap(v: View, label: String, settle: Boolean = true) {
        // Needs an exact label match; the first matching node in tree order wins.
        var n: SemanticsNode? = nodes(v).firstOrNull { n -> labels(n).any { it == label } } ?: error("no '$label' in ${texts(v)}")
        // Climbs to the nearest ancestor with a click action, since text often sits in a child of
        // the clickable element. If there is none, n ends null and the !! below throws.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        // settle = false skips the pump, which lets the chat-off step start polling the backend
        // right after the tap.
        if (settle) pump()
    }
    private fun tap(a: Activity, label: String, settle: Boolean = true) = tap(a.window.decorView, label, settle)
    private fun type(a: Activity, text: String) {
        // Types into the first node that accepts SetText, which is the chat input on these
        // screens.
        nodes(a.window.decorView).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text)); pump()
    }
    private fun share(a: Activity, result: Int = Activity.RESULT_OK) {
        tap(a, "Share screen")
        // Answers the request the app started for a result with the given code. RESULT_CANCELED
        // drives the refusal path.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, result, Intent()); pump()
    }
    /**
     * Drains the started-activity queue and returns the first intent aimed at MainActivity, or
     * null. Draining means a later call sees only newer starts.
     */
    private fun main(a: Activity) = generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.component?.className == MainActivity::class.java.name }
    /**
     * Reads the private liveRoom field to reach the LiveKit Room: remote participants, the event
     * flow and local data publishing.
     */
    private fun room(a: ClassroomActivity) =
        ClassroomActivity::class.java.getDeclaredField("liveRoom").apply { isAccessible = true }.get(a) as Room
    private fun pixels(a: Activity, color: Long): Int {
        val root = a.window.decorView.rootView
        // Draws the whole root view into an ARGB_8888 bitmap.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // Counts only exact matches. color.toInt() keeps the low 32 bits, so a Long like
        // 0xFF4ADE80 becomes the same ARGB int the bitmap holds.
        return px.count { it == color.toInt() }
    }

    @Test fun joinToastsConnectedAsksTheStudentForTheMicrophoneAndShowsARefusal() {
        lesson = newLesson()
        val t = open(TEACHER).also { see(it, "Teaching live") }
        // The teacher is toasted on joining and, unlike the student, is asked for no permission.
        assertEquals("Connected", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(t).lastRequestedPermission)
        val s = open(STUDENT).also { see(it, "Live lesson") }
        assertEquals(listOf(RECORD_AUDIO), shadowOf(s).lastRequestedPermission.requestedPermissions.toList())
        see(t, "Sam Student")
        // Lesson id 999 is never created here, so the backend refuses the join and the activity
        // finishes with a toast.
        val refused = open(STUDENT, "999")
        assertTrue(until { refused.isFinishing })
        assertEquals("Lesson not found.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun chatPostsWithKindsFollowsTheTeachersSwitchAndBannersWhileAScreenIsShared() {
        val (t, s) = classroom()
        type(t, "Hello class"); tap(t, "Send")
        see(s, "Tom Teacher: Hello class", 4_000)
        // The keyboard's send key sends as the button does.
        type(s, "Hi teacher")
        // Runs the first IME action found, which is the chat field's keyboard send.
        nodes(s.window.decorView).first { SemanticsActions.OnImeAction in it.config }.config[SemanticsActions.OnImeAction].action!!()
        see(t, "Sam Student: Hi teacher", 4_000); see(s, "You: Hi teacher")
        tap(s, "More chat options")
        // The options menu opens in its own window, the last in mViews. The student is offered
        // only the normal kind.
        val menu = texts(windows().last())
        assertTrue("Normal message" in menu && "Ask a question" !in menu && "Make an announcement" !in menu)
        tap(windows().last(), "Normal message")
        tap(t, "More chat options"); tap(windows().last(), "Ask a question")
        type(t, "Who knows x?"); tap(t, "Send"); see(t, "Question sent")
        tap(t, "More chat options"); tap(windows().last(), "Make an announcement")
        see(t, "Write an announcement…"); type(t, "Quiz tomorrow"); tap(t, "Send"); see(t, "Announcement sent")
        // A message from the other side while a screen is shared shows in a banner for 6 s.
        share(t)
        type(s, "Look here"); tap(s, "Send")
        // While a screen is shared, the message shows twice on the teacher's side: once in the
        // feed and once in the banner.
        val copies = { texts(t).count { it == "Sam Student: Look here" } }
        assertTrue(until { copies() == 2 })
        // The banner is still there 4.5 s later and gone within about 3 s more, consistent with
        // the 6 s banner.
        pump(4_500); assertEquals(2, copies())
        assertTrue(until(3_000) { copies() == 1 })
        // The student's post after the teacher switched chat off, before its next poll, is refused.
        type(s, "Can I ask?")
        // Taken before the switch, so the polling below runs independently of either activity.
        val sAccess = login(STUDENT)
        tap(t, "Turn chat off", settle = false)
        val end = System.currentTimeMillis() + 5_000
        // Waits, for up to 5 s, until the backend reports chat disabled. The student's Send then
        // reaches the backend after the switch, before the student's own poll has seen it.
        while (call(sAccess, "GET", "classrooms/lessons/$lesson/messages").getBoolean("conversation_enabled") && System.currentTimeMillis() < end) Thread.sleep(50)
        tap(s, "Send")
        see(s, "The teacher has turned off the conversation.")
        see(s, "Chat is off"); see(t, "Classroom chat disabled"); see(t, "Turn chat on")
        // With chat off, the student has no text input left.
        assertTrue(nodes(s.window.decorView).none { it.config.getOrNull(SemanticsActions.SetText) != null })
        val messages = call(sAccess, "GET", "classrooms/lessons/$lesson/messages").getJSONArray("messages")
        // Stored in order: the teacher's hello, the student's reply, the question, the
        // announcement and the shared-screen message. The refused post is not stored.
        assertEquals(listOf("normal", "normal", "question", "announcement", "normal"), (0 until messages.length()).map { messages.getJSONObject(it).getString("kind") })
    }

    @Test fun microphoneRunsTheServiceAndPublishesAudioAndAStudentNeedsSpeakingPermission() {
        val (t, s) = classroom()
        // Without permission, the student's Unmute only shows a prompt and starts no service.
        tap(s, "Unmute"); see(s, "Ask the teacher for permission to speak")
        assertNull(shadowOf(app).peekNextStartedService())
        val teacherSeenByStudent = { room(s).remoteParticipants.values.single() }
        tap(t, "Unmute"); see(t, "Mic active in background")
        val started = shadowOf(app).nextStartedService
        assertEquals(SERVICE, started.component!!.className)
        // Runs the captured intent through the service lifecycle so its foreground notification
        // and type can be checked.
        val service = Robolectric.buildService(LiveLearnMicrophoneService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("LiveLearn microphone is on", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)
        // The student sees the teacher's microphone track only while the teacher is unmuted.
        assertNotNull(teacherSeenByStudent().getTrackPublication(Track.Source.MICROPHONE))
        tap(t, "Mute"); see(t, "Microphone muted")
        assertEquals(SERVICE, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(teacherSeenByStudent().getTrackPublication(Track.Source.MICROPHONE))
    }

    @Test fun cameraTurnsOnSwitchesAndTurnsOff() {
        val (t, s) = classroom()
        // Switching is refused until the camera is on. The teacher's tile label then reports the
        // facing.
        tap(s, "Switch camera"); see(s, "Turn on your camera before switching")
        tap(s, "Start camera"); see(t, "Sam Student · camera (front)"); see(s, "Stop camera")
        tap(s, "Switch camera"); see(s, "Back camera selected"); see(t, "Sam Student · camera (back)")
        tap(s, "Stop camera"); see(t, "No cameras are on")
    }

    @Test fun screenShareIsSeenByTheOtherSideWithFullScreenResetWhenTheShareEnds() {
        val (t, s) = classroom()
        // A cancelled capture request shows a refusal instead of sharing.
        share(t, Activity.RESULT_CANCELED); see(t, "Screen sharing was not allowed")
        share(t); see(t, "Screen sharing"); see(t, "Stop sharing")
        see(s, "Tom Teacher · screen share")
        tap(s, "Full screen"); see(s, "Exit full screen")
        assertFalse(shows(s, "Class chat"))
        // Full screen hides the chat and asks for sensor landscape; exiting restores UNSPECIFIED.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, s.requestedOrientation)
        tap(s, "Exit full screen"); see(s, "Class chat")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, s.requestedOrientation)
        tap(s, "Full screen"); see(s, "Exit full screen")
        tap(t, "Stop sharing"); see(s, "No cameras are on")
        // When the share ends while the student is in full screen, the orientation resets without
        // a tap.
        assertTrue(until { s.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED })
        // The next share opens on the page again, not in full screen.
        share(t); see(s, "Tom Teacher · screen share"); see(s, "Full screen"); see(s, "Class chat")
    }

    @Test fun raisedHandShowsInTheTeachersListUntilLowered() {
        val (t, s) = classroom()
        // The raise-hand control exists only on the student's side.
        assertFalse(shows(t, "Raise hand"))
        tap(s, "Raise hand"); see(s, "Hand raised")
        see(t, "✋ Sam Student"); see(t, "Sam Student raised a hand"); see(t, "Raised hands")
        tap(s, "Lower hand"); see(s, "Hand lowered")
        // Both the list heading and the hand mark disappear once the hand is lowered.
        assertTrue(until { !shows(t, "Raised hands") && !shows(t, "✋") })
    }

    @Test fun reactionFromThePickerReachesTheOtherSidesFeedAndStatus() {
        val (t, s) = classroom()
        tap(s, "React"); tap(s, "👏")
        // Picking a reaction closes the picker, so no Close remains.
        see(s, "You reacted 👏"); see(s, "You 👏"); assertFalse(shows(s, "Close"))
        see(t, "Sam Student reacted 👏"); see(t, "Sam Student 👏")
        // The reaction in the teacher's participant status clears on its own within 7 s.
        assertTrue(until(7_000) { !shows(t, "Sam Student 👏") })
    }

    @Test fun teacherInvitesRevokesAndTogglesEveryonesSpeakingPermission() {
        val (t, s) = classroom()
        tap(t, "Invite"); see(t, "Sam Student can now speak"); see(s, "You can speak. Unmute to talk.")
        tap(s, "Unmute"); see(s, "Mic active in background"); see(t, "mic on")
        share(s); see(t, "Sam Student · screen share")
        tap(t, "Revoke"); see(t, "Speaking permission revoked for Sam Student"); see(s, "Speaking is disabled.")
        // Revoking also ends the student's share and turns the mic off, which stops the service.
        see(s, "Unmute"); see(s, "Share screen"); see(t, "No cameras are on")
        assertTrue(until { !shows(t, "mic on") })
        assertEquals(SERVICE, shadowOf(app).nextStoppedService.component!!.className)
        // The count is 1 because only the student is in the room besides the teacher.
        tap(t, "Allow everyone to speak"); see(t, "Speaking enabled for 1 participant(s)"); see(s, "You can speak. Unmute to talk.")
        tap(t, "Disallow everyone to speak"); see(t, "Speaking disabled for 1 participant(s)"); see(s, "Speaking is disabled.")
    }

    @Test fun endLessonShowsARefusalThenEndsTheLessonAndFinishes() {
        lesson = newLesson()
        val t = open(TEACHER).also { see(it, "Teaching live") }
        // Another account's id on the teacher: the backend refuses to let it end the lesson.
        val id = backend.account(TEACHER).getString("id")
        // With the stored id changed, the backend treats the teacher as another user. The original
        // id is restored below.
        backend.account(TEACHER).put("id", "0")
        tap(t, "End lesson"); see(t, "Only the lesson's teacher can end the lesson."); see(t, "End lesson")
        assertFalse(t.isFinishing)
        backend.account(TEACHER).put("id", id)
        tap(t, "End lesson")
        assertTrue(until { t.isFinishing })
        // After the lesson ends, a student's join is refused with this detail.
        assertEquals("This lesson has ended.", call(login(STUDENT), "GET", "classrooms/lessons/$lesson/join/").getString("detail"))
    }

    @Test fun networkBarsFollowTheReportedQuality() {
        lesson = newLesson()
        val t = open(TEACHER).also { see(it, "Teaching live") }
        val green = 0xFF4ADE80; val amber = 0xFFFBBF24; val unlit = 0xFF475569
        // Emits a quality change for the local participant straight into the room's event flow, as
        // LiveKit would report it.
        val report = { q: ConnectionQuality -> room(t).let { it.events.flow.tryEmit(RoomEvent.ConnectionQualityChanged(it, it.localParticipant, q)) } }
        // Before any report, the expected state is excellent: green lit and no unlit bar.
        assertTrue("excellent: four green bars", until { pixels(t, green) > 0 && pixels(t, unlit) == 0 })
        report(ConnectionQuality.POOR)
        assertTrue("poor: two amber bars", until { pixels(t, amber) > 0 && pixels(t, green) == 0 && pixels(t, unlit) > 0 })
        report(ConnectionQuality.LOST)
        // Lost: nothing amber, no pixel of the further colour checked, and unlit bars present.
        assertTrue("lost: none lit", until { pixels(t, amber) == 0 && pixels(t, 0xFFEF4444) == 0 && pixels(t, unlit) > 0 })
    }

    @Test fun studentWithoutSubscriptionOnAPaidLessonIsSentToThePlans() {
        lesson = newLesson(free = false)
        val s = open(STUDENT)
        // A paid lesson without access shows exactly one dialog.
        assertTrue(until { ShadowDialog.getShownDialogs().size == 1 })
        val prompt = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(texts(prompt).contains("Your subscription has ended"))
        tap(prompt, "View subscriptions")
        assertTrue(main(s)!!.getBooleanExtra("open_plans", false) && s.isFinishing)
        val back = open(STUDENT)
        // The dialog count is cumulative over the test, so the second open brings it to 2.
        assertTrue(until { ShadowDialog.getShownDialogs().size == 2 })
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Back")
        // Back only finishes the activity; no MainActivity is started.
        assertTrue(back.isFinishing && main(back) == null)
        // Only a test makes an account paid: then the student stays in the lesson.
        backend.account(STUDENT).put("has_access", true)
        // With has_access set, no new dialog appears within a further second, so the count stays
        // 2.
        see(open(STUDENT), "Live lesson"); pump(1_000)
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test fun rulesSpeakingMessageFilterCanSpeakStatusResetAndSpeakingSummary() {
        val (t, s) = classroom()
        val studentId = backend.account(STUDENT).getString("id")
        // Publishes a raw data message from the teacher's local participant with the given type,
        // identity and allow flag.
        val say = { type: String, identity: String, allow: Boolean -> runBlocking { room(t).localParticipant.publishData(
            JSONObject().put("type", type).put("identity", identity).put("allow", allow).toString().toByteArray()) } }
        // A permission message for another identity is ignored; the older type applies to all.
        say("sciencehub-speaking-permission", "someone-else", true)
        // After a second, the student still shows no permission prompt.
        pump(1_000); assertFalse(shows(s, "You can speak"))
        say("speaking_permission", "someone-else", true)
        see(s, "You can speak. Unmute to talk.")
        // The can-speak prompt gives way to "Connected" after 4 s; other statuses stay.
        pump(2_500); assertTrue(shows(s, "You can speak. Unmute to talk."))
        see(s, "Connected", 3_000)
        say("sciencehub-speaking-permission", studentId, false)
        // Speaking is disabled is not reset: it is still shown 5 s later.
        see(s, "Speaking is disabled."); pump(5_000); assertTrue(shows(s, "Speaking is disabled."))
        // The summary counts successes and failures (a blank identity is refused by the backend).
        val speaking = mutableStateListOf<String>(); val status = mutableStateOf("")
        // Called directly with the teacher activity and two identities, one of them blank.
        runBlocking { updateSpeakingParticipants(false, listOf(studentId, " "), speaking, t, status) }
        assertEquals("Updated 1 participant(s); 1 failed", status.value)
        // Only the identity the backend accepted ends up in speaking.
        assertEquals(listOf(studentId), speaking.toList())
    }
}
