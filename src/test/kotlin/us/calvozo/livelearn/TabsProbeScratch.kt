// TEMPORARY probe by the tabs helper; deleted after use. Not part of the suite.
package us.calvozo.livelearn

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.hasScrollAction
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TabsProbeScratch {
    @get:Rule val rule = createEmptyComposeRule()

    private fun http(method: String, path: String, body: JSONObject?, token: String?): JSONObject {
        val c = URL(System.getProperty("livelearn.api") + "/" + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Content-Type", "application/json")
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return if (text.trim().startsWith("[")) JSONObject().put("list", org.json.JSONArray(text)) else JSONObject(text)
    }
    private fun login(email: String, pass: String) = http("POST", "auth/token/", JSONObject().put("email", email).put("password", pass), null)

    private fun lesson(token: String, title: String, startsIn: Long, free: Boolean, general: Boolean = false, subject: Any = 1) =
        http("POST", "classrooms/lessons/", JSONObject().put("subject", subject).put("is_general_meeting", general).put("title", title)
            .put("description", "").put("topic", "").put("subtopic", "").put("starts_at", Instant.now().plusSeconds(startsIn).toString())
            .put("duration_minutes", 60).put("is_free", free), token)

    private fun scrollTo(text: String) { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)); rule.waitForIdle() }
    private fun texts(a: android.app.Activity) = visibleTexts(a).joinToString(" | ")

    @Test fun probe() {
        val backend = startBackend()
        try {
            val t = login("teacher@livelearn.test", "teacher-pass-1")
            val tt = t.getString("access")
            println("SUBJECTS " + http("GET", "classrooms/subjects/", null, tt))
            println("L1 " + lesson(tt, "Algebra live", -600, true))
            println("L2 " + lesson(tt, "Biology soon", 600, false))
            println("L3 " + lesson(tt, "Chemistry tomorrow", 86_400, false))
            println("L4 " + lesson(tt, "Physics next week", 7 * 86_400, true))
            val who = System.getenv("PROBE_WHO") ?: "student"
            val s = login("$who@livelearn.test", "$who-pass-1")
            val ctx = RuntimeEnvironment.getApplication()
            ctx.getSharedPreferences("livelearn_session", Context.MODE_PRIVATE).edit()
                .putString("access", s.getString("access")).putString("refresh", s.getString("refresh")).commit()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idleUntil { activity.screen == Screen.App }
            rule.waitForIdle()
            idleUntil(1500) { false }
            rule.waitForIdle()
            println("HOME[$who]: " + texts(activity))
            scrollTo("Up next"); println("HOME2[$who]: " + texts(activity)); savePng(activity, File("target/probe-$who-home2.png"))
            savePng(activity, File("target/probe-$who-home.png"))
            for (tab in listOf("Live", "Classes", "Timetable", "Profile")) {
                rule.onAllNodesWithText(tab).let { it[it.fetchSemanticsNodes().size - 1].performClick() }
                rule.waitForIdle(); idleUntil(800) { false }; rule.waitForIdle()
                println("${tab.uppercase()}[$who]: " + texts(activity))
                savePng(activity, File("target/probe-$who-${tab.lowercase()}.png"))
            }
            // Profile save
            scrollTo("Save profile"); rule.onNodeWithText("Save profile").performClick()
            idleUntil(3000) { ShadowToast.getTextOfLatestToast() != null }
            println("TOAST after save: " + ShadowToast.getTextOfLatestToast())
            scrollTo("Sign out"); println("PROFILE-bottom: " + texts(activity)); savePng(activity, File("target/probe-$who-profile2.png")); rule.onNodeWithText("Sign out").performClick(); rule.waitForIdle()
            println("DIALOG: " + rule.onAllNodesWithText("Sign out now").fetchSemanticsNodes().size)
            rule.onNodeWithText("Cancel").performClick(); rule.waitForIdle()
            // Classes: open a paid lesson
            rule.onAllNodesWithText("Classes").let { it[it.fetchSemanticsNodes().size - 1].performClick() }
            rule.waitForIdle(); idleUntil(500) { false }; rule.waitForIdle()
            scrollTo("Chemistry tomorrow"); rule.onNodeWithText("Chemistry tomorrow").performClick(); rule.waitForIdle(); idleUntil(500) { false }
            println("TOAST chem: " + ShadowToast.getTextOfLatestToast())
            scrollTo("Biology soon"); rule.onNodeWithText("Biology soon").performClick(); rule.waitForIdle(); idleUntil(500) { false }
            println("AFTER bio dialog? " + org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing + " " + org.robolectric.Shadows.shadowOf(activity).nextStartedActivity)
            scrollTo("Algebra live"); rule.onNodeWithText("Algebra live").performClick(); rule.waitForIdle(); idleUntil(500) { false }
            println("STARTED after algebra: " + org.robolectric.Shadows.shadowOf(activity).nextStartedActivity)
            scrollTo("Free"); rule.onNodeWithText("Free").performClick(); rule.waitForIdle()
            println("CLASSES free only[$who]: " + texts(activity))
            if (who == "teacher") {
                rule.onAllNodesWithText("Home").let { it[it.fetchSemanticsNodes().size - 1].performClick() }
                rule.waitForIdle(); idleUntil(500) { false }; rule.waitForIdle()
                scrollTo("Start lesson"); rule.onNodeWithText("Start lesson").performClick(); rule.waitForIdle(); idleUntil(500) { false }; rule.waitForIdle()
                println("FORM: " + texts(activity))
                savePng(activity, File("target/probe-teacher-create.png"))
                rule.onNodeWithText("General meeting").performClick(); rule.waitForIdle()
                scrollTo("Start general meeting"); rule.onNodeWithText("Start general meeting").performClick(); rule.waitForIdle()
                idleUntil(5000) { ShadowToast.getTextOfLatestToast() == "Your lesson is live." }
                idleUntil(1500) { false }; rule.waitForIdle()
                println("TOAST create: " + ShadowToast.getTextOfLatestToast())
                println("STARTED after create: " + org.robolectric.Shadows.shadowOf(activity).nextStartedActivity)
                println("AFTER CREATE: " + texts(activity))
                savePng(activity, File("target/probe-teacher-after-create.png"))
            }
            if (who == "admin") {
                rule.onAllNodesWithText("Home").let { it[it.fetchSemanticsNodes().size - 1].performClick() }
                rule.waitForIdle(); idleUntil(500) { false }
                scrollTo("Admin tools"); rule.onNodeWithText("Admin tools").performClick(); rule.waitForIdle()
                println("TOAST admin: " + ShadowToast.getTextOfLatestToast())
            }
        } finally {
            backend.stop()
        }
    }
}
