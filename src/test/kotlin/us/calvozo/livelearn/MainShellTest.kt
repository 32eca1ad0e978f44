/*
 * The main shell's jobs through MainActivity against the stand-in backend: start, mandatory update,
 * register, sign in, refresh of an expired token, plans and sign out; then the rules they rest on.
 */
package us.calvozo.livelearn

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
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
import org.robolectric.shadows.ShadowToast
import us.calvozo.livelearn.backend.BackendStandIn

/**
 * Each test starts its own backend through launch, drives MainActivity's Compose screens through
 * rule, and then checks the activity's screen and notice fields and the "livelearn_session"
 * preferences; the tall qualifier gives the screens room to lay out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainShellTest {
    /**
     * An empty compose rule starts no activity of its own; it finds the Compose content of
     * whatever activity Robolectric.buildActivity has set up.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Stays null until launch runs, so stop only stops a backend that was actually started.
     */
    private var backend: BackendStandIn? = null
    /**
     * A getter, so each read goes back to the application's preferences; the tests read the
     * access, refresh and pending_install_path keys here.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("livelearn_session", Context.MODE_PRIVATE)

    /**
     * Holds every controller a test builds, including the one built directly in the saved-token
     * test, so stop can pause, stop and destroy them all.
     */
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    // A live activity left behind keeps the next test's screen from drawing.
    @After fun stop() { opened.forEach { it.pause().stop().destroy() }; idleUntil(300) { false }; backend?.stop() }

    /**
     * The args go to the backend after "--port 0"; setup() takes the activity through create,
     * start and resume before the wait for it to leave Boot.
     */
    private fun launch(vararg args: String, intent: Intent? = null): ActivityController<MainActivity> {
        backend = startBackend(*args)
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { opened += it }
        // Spinners and the tabs' clock run forever: frames advance only when a test says so.
        rule.mainClock.autoAdvance = false
        // The Boolean that idleUntil returns is dropped: if the activity is still on Boot after 10
        // s, launch returns anyway and the test's own assertions report it.
        idleUntil { c.get().screen != Screen.Boot }
        return c
    }
    /**
     * With autoAdvance off, this is the only way the Compose clock moves, 500 ms per call, which
     * lets recompositions and animations settle.
     */
    private fun frame() = rule.mainClock.advanceTimeBy(500)
    /**
     * This matches substrings, so "LiveLearn 1.4.0 is available" is found inside a longer
     * sentence.
     */
    private fun shows(text: String) = frame().let { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The wait matches substrings through shows, but the click needs an exact match; when several
     * nodes match exactly, such as "Sign in" shown as both a heading and a button, the last one in
     * semantics order is clicked.
     */
    private fun tap(text: String) { idleUntil { shows(text) }; rule.onAllNodesWithText(text).onLast().performClick(); frame() }
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performTextInput(value)
    /**
     * The first tap leaves Welcome and the second submits; the wait ends on any of three outcomes:
     * Home, Plans when the intent asks for them, or a refusal written to notice.
     */
    private fun signIn(a: MainActivity, email: String, password: String) {
        tap("Sign in"); type("Email", email); type("Password", password); tap("Sign in")
        idleUntil { a.screen == Screen.App || a.screen == Screen.Plans || a.notice.isNotBlank() }
        frame()
    }

    /**
     * Empty preferences give Welcome; tokens saved before a second activity starts send that
     * activity straight to Home.
     */
    @Test fun startLandsOnWelcomeWithoutTokensAndOnHomeWithSavedOnes() {
        val a = launch().get()
        assertEquals(Screen.Welcome, a.screen)
        assertTrue(shows("Sign in") && shows("Create an account"))
        // The last argument false sends the request without a token, which is how the login
        // endpoint is reached before anyone is signed in.
        val tokens = a.request("POST", "/auth/token/", JSONObject().put("email", "student@livelearn.test").put("password", "student-pass-1"), false)
        // commit() writes at once, so the activity built on the next line already finds both
        // tokens when it starts.
        prefs.edit().putString("access", tokens.getString("access")).putString("refresh", tokens.getString("refresh")).commit()
        // Built directly rather than through launch, so the backend that issued the tokens keeps
        // serving; it is still added to opened for teardown.
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get()
        assertTrue(idleUntil { b.screen == Screen.App })
    }

    /**
     * Read together with noUpdateAtOrBelowThisVersion, this brackets the app's own version code:
     * an offer of 10 shows nothing and an offer of 11 forces the update screen.
     */
    @Test fun mandatoryUpdateDownloadsChecksAndInstalls() {
        val apk = File(javaClass.getResource("/apk/update-11.apk")!!.toURI())
        val c = launch("--apk", apk.path, "--apk-version-code", "11", "--apk-version-name", "1.4.0")
        val a = c.get()
        assertEquals(Screen.UpdateRequired, a.screen)
        assertTrue(shows("LiveLearn 1.4.0 is available"))
        tap("Update now")
        // An activity is started only after the download ends, and both byte counters equal the
        // file length, so the whole APK came through.
        assertTrue(idleUntil { shadowOf(a).peekNextStartedActivity() != null })
        assertEquals(apk.length(), a.updateDownloadedBytes)
        assertEquals(apk.length(), a.updateTotalBytes)
        // No install permission yet: the settings open and the file is remembered until resume.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        val saved = File(prefs.getString("pending_install_path", "")!!)
        assertEquals(a.cacheDir, saved.parentFile)
        // Once the permission is granted, the pause and resume make the activity try the install
        // again with the remembered file.
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        c.pause().resume()
        val installer = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer receives a content URI under the app's file provider with a cache path
        // segment and the saved file's name, and the pending key is then removed so a later resume
        // does not start the install again.
        assertEquals("content://us.calvozo.livelearn.fileprovider/cache/${saved.name}", installer.data.toString())
        assertFalse(prefs.contains("pending_install_path"))
    }

    /**
     * The APK's package is not the app's, so after the download the error and a retry button
     * appear, and no activity is started.
     */
    @Test fun updateOfAnotherPackageShowsTheErrorAndRetries() {
        val apk = File(javaClass.getResource("/apk/other-11.apk")!!.toURI())
        val a = launch("--apk", apk.path, "--apk-version-code", "11", "--apk-version-name", "1.4.0").get()
        tap("Update now")
        assertTrue(idleUntil { shows("Wrong update APK.") })
        assertTrue(shows("Try again"))
        assertTrue(shadowOf(a).peekNextStartedActivity() == null)
    }

    /**
     * An offer that does not exceed the app's version code leaves start on Welcome.
     */
    @Test fun noUpdateAtOrBelowThisVersion() {
        val apk = File(javaClass.getResource("/apk/update-11.apk")!!.toURI())
        assertEquals(Screen.Welcome, launch("--apk", apk.path, "--apk-version-code", "10", "--apk-version-name", "1.3.5").get().screen)
    }

    /**
     * Each tap shows the first rule that fails, in this order: empty fields, email format,
     * password length, matching confirmation; only then does the server decide.
     */
    @Test fun registerChecksTheFormThenTheServerThenLandsOnSignIn() {
        val a = launch().get()
        tap("Create an account")
        tap("Create account"); assertTrue(shows("Complete all fields."))
        type("Email", "new"); type("Phone", "0712 345 678"); type("Password", "short"); type("Confirm password", "short")
        tap("Create account"); assertTrue(shows("Enter a valid email.") && shows("Strength: Weak"))
        type("Email", "@learner.test"); tap("Create account"); assertTrue(shows("Use 8+ characters."))
        // Because typing appends, the password becomes "shortWord12!!" (13 characters) while the
        // confirmation is still "short", so only the mismatch is left.
        type("Password", "Word12!!"); tap("Create account"); assertTrue(shows("Passwords don't match."))
        // Now both fields read "shortWord12!!", the form passes, and the account is created.
        type("Confirm password", "Word12!!"); tap("Create account")
        assertTrue(idleUntil { a.screen == Screen.Login })
        assertTrue(shows("Your account is ready"))
        // The second attempt uses an email the backend already holds, so the server's refusal ends
        // up in notice.
        tap("Create account")
        type("Email", "teacher@livelearn.test"); type("Phone", "0712345678"); type("Password", "Password1"); type("Confirm password", "Password1")
        tap("Create account")
        assertTrue(idleUntil { a.notice.contains("An account with this email already exists.") })
    }

    /**
     * The wrong password keeps the Login screen and shows the server's own message; the email
     * stays filled in, so only the password is cleared and typed again.
     */
    @Test fun signInShowsTheServerRefusalThenLoadsTheAccountAndLandsOnHome() {
        val a = launch().get()
        signIn(a, "student@livelearn.test", "wrong-pass")
        assertEquals(Screen.Login, a.screen)
        assertTrue(shows("No active account found with the given credentials"))
        rule.onNodeWithText("Password").performTextClearance(); type("Password", "student-pass-1"); tap("Sign in")
        // Loading /auth/me/ with the token confirms that the session belongs to the student
        // account.
        assertTrue(idleUntil { a.screen == Screen.App && a.request("GET", "/auth/me/", null, true).optString("role") == "student" })
        assertTrue(prefs.getString("refresh", "")!!.isNotBlank())
    }

    @Test fun plansFromTheStatusWithRefreshChooseAndBack() {
        // The open_plans extra sends the first sign-in to Plans instead of Home.
        val a = launch(intent = Intent().putExtra("open_plans", true)).get()
        signIn(a, "student@livelearn.test", "student-pass-1")
        assertEquals(Screen.Plans, a.screen)
        // Unpaid: the lesson-locked wording and no active plan.
        assertTrue(shows("VIP is required to open this lesson.") && shows("Choose a plan"))
        // Two plans of one length (the stand-in's 1 month in UGX and in USD) each get a card.
        assertTrue(shows("12 months") && shows("UGX 50,000") && shows("USD 15"))
        // Choosing a plan only raises a toast; no payment screen opens.
        tap("Choose plan")
        assertEquals("Plan payment sheet to be wired in task 9.", ShadowToast.getTextOfLatestToast())
        // Granting access on the backend's own account record changes what the next status load
        // returns, and Refresh triggers that load.
        backend!!.account("student@livelearn.test").put("has_access", true)
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Refresh")); tap("Refresh")
        // Paid after Refresh: the general pitch and VIP Active.
        rule.onNode(hasScrollAction()).performScrollToIndex(0)
        assertTrue(idleUntil { shows("VIP Active") } && shows("Premium gives offline video downloads"))
        // Back on Plans returns to Home.
        rule.onNodeWithContentDescription("Back").performClick(); frame()
        assertEquals(Screen.App, a.screen)
        // The plans open once: a later sign-in lands on Home.
        a.signOut(); rule.waitForIdle(); frame()
        signIn(a, "student@livelearn.test", "student-pass-1")
        assertEquals(Screen.App, a.screen)
    }

    /**
     * "--token-seconds 1" makes each access token expire after one second, so a 1.5 s sleep is
     * enough to leave it stale.
     */
    @Test fun anExpiredTokenIsRefreshedOnceAndAFailedRefreshSignsOut() {
        val c = launch("--token-seconds", "1")
        val a = c.get()
        signIn(a, "teacher@livelearn.test", "teacher-pass-1")
        assertEquals(Screen.App, a.screen)
        val first = prefs.getString("access", "")
        Thread.sleep(1500)
        // Resuming makes the activity check its session, refresh the stale token and save a new
        // access value.
        c.pause().resume()
        assertTrue(idleUntil { prefs.getString("access", "") != first })
        assertEquals(Screen.App, a.screen)
        // Only the activity's in-memory refresh token is replaced, and the next resume presents it
        // and is refused.
        a.refresh = "not-a-refresh-token"
        Thread.sleep(1500)
        c.pause().resume()
        // A failed refresh signs out: Welcome, the session-ended notice and empty preferences.
        assertTrue(idleUntil { a.screen == Screen.Welcome })
        assertEquals("Your session has ended. Please sign in again.", a.notice)
        assertTrue(prefs.all.isEmpty())
    }

    /**
     * Sign out needs a second, confirming tap; it then clears every session preference and returns
     * to Welcome.
     */
    @Test fun signOutFromProfileAfterConfirmation() {
        val a = launch().get()
        signIn(a, "student@livelearn.test", "student-pass-1")
        assertEquals(Screen.App, a.screen)
        tap("Profile")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Sign out")); tap("Sign out")
        tap("Sign out now")
        assertTrue(idleUntil { a.screen == Screen.Welcome })
        assertTrue(prefs.all.isEmpty())
    }
}
