/*
 * Runs the whole signed-in session from one activity. Compose state fields decide what Root draws,
 * and every backend action goes through call, which runs request on the IO dispatcher. When a 401
 * arrives it retries once after refreshAccessToken, then updates state on the main thread. At
 * start, onCreate restores saved tokens, and checkForMandatoryUpdate either blocks on the update
 * screen or moves on to Welcome or loadAccount, which chains the profile, subscription, subject
 * and lesson fetches before choosing a landing screen. Tokens and a pending install path live in
 * the "livelearn_session" preferences, which signOut clears.
 */
package us.calvozo.livelearn

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import us.calvozo.livelearn.ui.AppScreen
import us.calvozo.livelearn.ui.AuthMode
import us.calvozo.livelearn.ui.AuthScreen
import us.calvozo.livelearn.ui.BootScreen
import us.calvozo.livelearn.ui.LiveLearnTheme
import us.calvozo.livelearn.ui.PlansScreen
import us.calvozo.livelearn.ui.WelcomeScreen
import us.calvozo.livelearn.ui.hasEnded
import us.calvozo.livelearn.ui.isJoinable
import us.calvozo.livelearn.ui.prettyWhen
import us.calvozo.livelearn.ui.toObjectList

/**
 * Screens that Root can draw; the screen field holds exactly one at a time.
 */
enum class Screen { Boot, UpdateRequired, Welcome, Login, Register, App, Plans }
class MainActivity : AppCompatActivity() {
    /**
     * Set from the "open_plans" extra or by onNewIntent; landingScreen reads and resets it, so the
     * plans screen opens only once after the account loads.
     */
    private var openPlansOnLaunch = false
    /**
     * APK that is waiting for install permission; its path is also saved in preferences, so
     * onResume can still find it if the activity is recreated while the user is in system
     * settings.
     */
    private var pendingInstallFile: File? = null
    /**
     * These are plain fields, not Compose state: request and refreshAccessToken read them, and
     * signIn, refreshAccessToken and signOut replace them.
     */
    private var token = ""; internal var refresh = ""
    /**
     * tab is set to "Home" after loading and to "Live" after a lesson is created; AppScreen reads
     * it and changes it through its callback.
     */
    internal var screen by mutableStateOf(Screen.Boot); private var tab by mutableStateOf("Home")
    /**
     * Raw server JSON; lessons and subjects are always replaced with new arrays rather than
     * mutated, so Compose sees each change.
     */
    private var account by mutableStateOf(JSONObject()); private var lessons by mutableStateOf(JSONArray()); private var subjects by mutableStateOf(JSONArray())
    private var hasSubscriptionAccess by mutableStateOf(false)
    /**
     * Stays false until a status request succeeds; openClassroom blocks paid lessons only when
     * this is true, so a failed status fetch never shows the subscribers-only dialog.
     */
    private var subscriptionStatusLoaded by mutableStateOf(false)
    private var subscriptionPlans by mutableStateOf(JSONArray())
    private var subscriptionInfo by mutableStateOf(JSONObject())
    /**
     * busy covers sign-in, registration and profile saves, and creating guards createLesson
     * against double submits; call resets both on any failure.
     */
    internal var busy by mutableStateOf(false); internal var creating by mutableStateOf(false)
    /**
     * Message shown by the Welcome and auth screens, with a flag passed along saying whether it is
     * an error.
     */
    internal var notice by mutableStateOf(""); internal var noticeIsError by mutableStateOf(true)
    private var requiredUpdate by mutableStateOf<AppUpdate?>(null)
    private var updateBusy by mutableStateOf(false)
    /**
     * Progress values passed to the update screen; downloadAndInstallUpdate resets both to zero
     * before each download.
     */
    internal var updateDownloadedBytes by mutableStateOf(0L)
    internal var updateTotalBytes by mutableStateOf(0L)
    private var updateError by mutableStateOf("")
    /**
     * Tokens and the pending install path are restored before setContent; checkForMandatoryUpdate
     * runs last and is what moves the UI off the Boot screen at startup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); enableEdgeToEdge()
        val p = getSharedPreferences("livelearn_session", MODE_PRIVATE)
        token = p.getString("access", "") ?: ""; refresh = p.getString("refresh", "") ?: ""
        // A missing key yields null, so no File is created.
        pendingInstallFile = p.getString("pending_install_path", null)?.let(::File)
        openPlansOnLaunch = intent?.getBooleanExtra("open_plans", false) == true
        setContent { LiveLearnTheme { Root() } }
        checkForMandatoryUpdate()
    }

    override fun onResume() {
        super.onResume()
        // Runs when the user returns from the unknown-sources settings. If the file is gone, the
        // record is dropped. If permission is now granted, the record is cleared before launching,
        // so a later resume does not reopen the installer. Otherwise it is kept for the next
        // resume.
        pendingInstallFile?.let { file ->
            if (!file.exists()) {
                pendingInstallFile = null
                getSharedPreferences("livelearn_session", MODE_PRIVATE)
                    .edit()
                    .remove("pending_install_path")
                    .apply()
            } else if (packageManager.canRequestPackageInstalls()) {
                pendingInstallFile = null
                getSharedPreferences("livelearn_session", MODE_PRIVATE)
                    .edit()
                    .remove("pending_install_path")
                    .apply()
                launchApkInstaller(file)
            }
        }
        // Refreshes lessons and subscription status whenever the main screen comes back, for
        // example after a classroom or a payment flow.
        if (screen == Screen.App) {
            refreshLessons()
            loadSubscriptionAccess()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see this one.
        setIntent(intent)
        if (!intent.getBooleanExtra("open_plans", false)) return
        // Signed out: the request is remembered, and landingScreen honours it after a later
        // sign-in.
        if (token.isBlank()) {
            openPlansOnLaunch = true
            screen = Screen.Welcome
        } else if (account.optString("id").isNotBlank()) {
            screen = Screen.Plans
        } else {
            // The account is not loaded yet; the plans open once it is.
            openPlansOnLaunch = true
            loadAccount()
        }
    }

    /**
     * Recomposes whenever screen, or any state the chosen screen reads, changes.
     */
    @Composable internal fun Root() { when(screen) {
        Screen.Boot -> BootScreen()
        Screen.UpdateRequired -> MandatoryUpdateScreen(
            requiredUpdate?.versionName.orEmpty(),
            updateBusy,
            updateDownloadedBytes,
            updateTotalBytes,
            updateError,
            { downloadAndInstallUpdate() },
        )
        Screen.Welcome -> WelcomeScreen(notice, noticeIsError,
            { open(Screen.Login) }, { open(Screen.Register) })
        Screen.Login -> AuthScreen(AuthMode.SignIn, notice, noticeIsError, busy,
            { open(Screen.Welcome) }, { open(Screen.Register) }, { email, _, password -> signIn(email, password) })
        Screen.Register -> AuthScreen(AuthMode.Register, notice, noticeIsError, busy,
            { open(Screen.Welcome) }, { open(Screen.Login) }, { email, phone, password -> register(email, phone, password) })
        Screen.App -> AppScreen(tab, account, lessons, subjects, hasSubscriptionAccess, busy, creating, { tab = it }, { signOut() }, { openClassroom(it) },
            { first, last, phone -> saveProfile(first, last, phone) }, { subject, general, duration, isFree, topic, subtopic -> createLesson(subject, general, duration, isFree, topic, subtopic) },
            { open(Screen.Plans) }, { toast(it) },
            { toast("Administrator tools are being prepared for the native app.") })
        Screen.Plans -> PlansScreen(subscriptionPlans, subscriptionInfo, !hasSubscriptionAccess, { open(Screen.App) }, { loadSubscriptionAccess() }, { toast(it) })
    } }

    /**
     * Any failure of the update check counts as no update, so network errors never block the app.
     * Example: versionCode 11 shows UpdateRequired; 10 or a failed check continues to Welcome or
     * loadAccount.
     */
    private fun checkForMandatoryUpdate() {
        lifecycleScope.launch {
            val update = try { checkLatestLiveLearnUpdate() } catch (e: Exception) { null }
            if (update != null && update.versionCode > 10) {
                requiredUpdate = update
                screen = Screen.UpdateRequired
            } else if (token.isBlank()) screen = Screen.Welcome else loadAccount()
        }
    }

    private fun downloadAndInstallUpdate() {
        // Does nothing with no known update, and ignores taps while a download is running.
        val update = requiredUpdate ?: return
        if (updateBusy) return
        updateBusy = true
        updateDownloadedBytes = 0
        updateTotalBytes = 0
        updateError = ""
        lifecycleScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { downloadApk(update) }
                // The downloaded archive must parse, carry this package name and have a version
                // code of at least the advertised one; otherwise the exception message lands in
                // updateError.
                val archive = packageManager.getPackageArchiveInfo(file.absolutePath, 0)
                    ?: throw IllegalStateException("Invalid APK.")
                check(archive.packageName == packageName && archive.versionCode >= update.versionCode) { "Wrong update APK." }
                updateBusy = false
                // Without install permission, the file is remembered and system settings are
                // opened; onResume finishes the install when the user returns.
                if (!packageManager.canRequestPackageInstalls()) {
                    pendingInstallFile = file
                    getSharedPreferences("livelearn_session", MODE_PRIVATE)
                        .edit()
                        .putString("pending_install_path", file.absolutePath)
                        .apply()
                    startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:$packageName"),
                        ),
                    )
                    toast("Allow LiveLearn to install updates, then return here.")
                    return@launch
                }
                launchApkInstaller(file)
            } catch (e: Exception) {
                updateBusy = false
                // Clearing updateBusy lets the user tap again to retry.
                updateError = e.message ?: "Download failed. Try again."
            }
        }
    }

    private fun launchApkInstaller(file: File) {
        try {
            // getUriForFile throws if no provider is declared for this authority or the file lies
            // outside its paths; the catch turns that into a toast.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        } catch (e: Exception) {
            toast(e.message ?: "Android could not open the package installer.")
        }
    }
    /**
     * Every navigation replaces the notice, so the default empty message clears an old one.
     */
    private fun open(next: Screen, message: String = "", error: Boolean = true) { notice = message; noticeIsError = error; screen = next }
    /**
     * Sent with auth false, so a 401 from bad credentials is shown as a notice instead of signing
     * out.
     */
    private fun signIn(email: String, password: String) { notice = ""; busy = true; call("POST", "/auth/token/", JSONObject().put("email", email.trim()).put("password", password), false, success = { data ->
        busy = false
        val accessToken = data.optString("access")
        val refreshToken = data.optString("refresh")
        if (accessToken.isBlank()) {
            notice = "The server did not return a sign-in token. Please try again."
            noticeIsError = true
            return@call
        }
        token = accessToken; refresh = refreshToken; getSharedPreferences("livelearn_session", MODE_PRIVATE).edit().putString("access", token).putString("refresh", refresh).apply(); notice = ""; loadAccount()
    }) }
    /**
     * On success no tokens are stored; the user lands on Login with a non-error notice.
     */
    private fun register(email: String, phone: String, password: String) { notice = ""; busy = true; call("POST", "/auth/register/", JSONObject().put("email", email.trim().lowercase(Locale.ROOT)).put("phone_number", phone).put("password", password), false, success = { busy = false; open(Screen.Login, "Your account is ready. Sign in to continue.", false) }) }

    /**
     * Shows Boot, then on profile success starts the subscription and (for teachers) subject
     * fetches in parallel with the lesson list. A lesson failure still lands with an empty list. A
     * profile 401 after a failed refresh signs out, and other profile errors move Boot to Welcome
     * with a notice.
     */
    private fun loadAccount() { screen = Screen.Boot; call("GET", "/auth/me/", null, true, success = { account = it; loadSubscriptionAccess(); if (isTeacher()) loadSubjects(); call("GET", "/classrooms/lessons/", null, true, showError = false, onError = {
        lessons = JSONArray()
        tab = "Home"
        screen = landingScreen()
    }, success = { data -> lessons = data.optJSONArray("results") ?: data.optJSONArray("lessons") ?: JSONArray(); tab = "Home"; screen = landingScreen() }) }) }
    /**
     * Example: with openPlansOnLaunch true, the first call returns Plans and any later call
     * returns App.
     */
    private fun landingScreen(): Screen {
        val next = if (openPlansOnLaunch) Screen.Plans else Screen.App
        openPlansOnLaunch = false
        return next
    }
    /**
     * The loaded flag is cleared first, so openClassroom does not rely on old status while the
     * request is in flight; a missing has_access reads as false.
     */
    private fun loadSubscriptionAccess() { subscriptionStatusLoaded = false; call("GET", "/payments/subscription/status/", null, true, showError = false, success = { data ->
        hasSubscriptionAccess = data.optBoolean("has_access")
        subscriptionInfo = data
        subscriptionPlans = data.optJSONArray("plans") ?: JSONArray()
        subscriptionStatusLoaded = true
    }) }
    /**
     * Called only for teachers, from loadAccount.
     */
    private fun loadSubjects() { call("GET", "/classrooms/subjects/", null, true, showError = false, success = { subjects = it.optJSONArray("results") ?: JSONArray() }) }
    /**
     * Accepts "results", which also covers a bare list wrapped by request, or a "lessons" key; any
     * other shape gives an empty list.
     */
    private fun refreshLessons() { call("GET", "/classrooms/lessons/", null, true, showError = false, success = { data ->
        lessons = data.optJSONArray("results") ?: data.optJSONArray("lessons") ?: JSONArray()
    }) }
    /**
     * The account is replaced with the server's returned object.
     */
    private fun saveProfile(first: String, last: String, phone: String) { busy = true; call("PATCH", "/auth/me/", JSONObject().put("first_name", first).put("last_name", last).put("phone_number", phone), true, success = { busy = false; account = it; toast("Profile updated.") }) }
    private fun createLesson(subjectId: String, general: Boolean, duration: Int, isFree: Boolean, topic: String, subtopic: String) {
        // Ignores repeat taps while a creation is in flight; call and both callbacks reset the
        // flag.
        if (creating) return
        creating = true
        // The title is derived from the subject name, or names a general meeting.
        val subjectName = subjects.toObjectList().find { it.optString("id") == subjectId }?.optString("name").orEmpty()
        // Example: subject "Math" gives "Math Class"; an id not found in subjects gives "Subject
        // Class".
        val title = if (general) "General Meeting" else (subjectName.ifBlank { "Subject" } + " Class")
        call("POST", "/classrooms/lessons/", JSONObject()
            .put("subject", if (general) JSONObject.NULL else subjectId)
            .put("is_general_meeting", general)
            .put("title", title)
            .put("description", "")
            .put("topic", if (general) "" else topic.trim())
            .put("subtopic", if (general) "" else subtopic.trim())
            .put("starts_at", Instant.now().toString())
            .put("duration_minutes", duration)
            .put("is_free", if (general) true else isFree),
            true, showError = false, onError = {
                creating = false
                // Show the server's message without the "Request failed (code): " prefix.
                val detail = it.message?.substringAfter(": ")?.takeIf(String::isNotBlank) ?: "Could not start the lesson."
                toast(detail)
            }, success = { lesson ->
            creating = false; toast("Your lesson is live."); refreshLessons(); tab = "Live"
            lesson.optString("id").takeIf(String::isNotBlank)?.let(::openClassroom)
        })
    }
    /**
     * A lesson id not found in the loaded list skips every check below and opens directly.
     */
    private fun openClassroom(id: String) {
        val lesson = lessons.toObjectList().firstOrNull { it.optString("id") == id }
        // Ownership needs a non-blank teacher id equal to the account id.
        val isOwner = lesson?.optString("teacher").orEmpty().let { it.isNotBlank() && it == account.optString("id") }
        val role = account.optString("role").trim().lowercase(Locale.ROOT)
        // Admins skip both the timing and the subscription checks.
        val backendAdmin = role == "admin" || account.optBoolean("is_staff")
        val isPaidLesson = lesson != null && !lesson.optBoolean("is_free") && !lesson.optBoolean("is_general_meeting")
        if (lesson != null && !backendAdmin) {
            val now = System.currentTimeMillis()
            // Ended lessons are refused even for owners.
            if (lesson.hasEnded(now)) {
                toast("This lesson has ended. It is no longer available to join.")
                return
            }
            // Only non-owners need the lesson to be joinable yet.
            if (!isOwner && !lesson.isJoinable(now)) {
                val opens = prettyWhen(lesson.optString("starts_at"))
                toast("This classroom opens 15 minutes before the lesson starts" +
                    if (opens.isNotBlank()) " ($opens)." else ".")
                return
            }
        }
        // Blocks only when status is loaded and denies access, and the lesson is neither free nor
        // a general meeting.
        if (lesson != null && !isOwner && !backendAdmin && isPaidLesson && subscriptionStatusLoaded && !hasSubscriptionAccess) {
            AlertDialog.Builder(this)
                .setTitle("Subscribers-only lesson")
                .setMessage("This lesson is part of the subscriber library. Ask the teacher to switch it to free, or view the plans to unlock every paid class.")
                .setPositiveButton("View plans") { _, _ -> open(Screen.Plans) }
                .setNegativeButton("Close", null)
                .show()
            return
        }
        // The classroom receives both tokens as extras.
        startActivity(Intent(this, ClassroomActivity::class.java).putExtra("lesson_id", id).putExtra("access_token", token).putExtra("refresh_token", refresh))
    }
    /**
     * Role comparison ignores case.
     */
    private fun isTeacher() = account.optString("role").let { it.equals("lecturer", true) || it.equals("teacher", true) }

    private fun call(method: String, path: String, body: JSONObject?, auth: Boolean, showError: Boolean = true,
        onError: ((Exception) -> Unit)? = null, success: (JSONObject) -> Unit) {
        // The coroutine runs on the main thread; only request and refreshAccessToken move to IO,
        // so the callbacks may touch Compose state.
        lifecycleScope.launch {
            try {
                val data = try {
                    withContext(Dispatchers.IO) { request(method, path, body, auth) }
                } catch (e: Exception) {
                    // An expired access token is renewed once, then the request is repeated.
                    if (!auth || e.message?.startsWith("Request failed (401)") != true || !refreshAccessToken()) throw e
                    withContext(Dispatchers.IO) { request(method, path, body, auth) }
                }
                // Exceptions thrown inside success are caught below and handled like request
                // failures.
                success(data)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                busy = false
                creating = false
                // Order of handling: a custom onError wins, then a 401 signs out, then the message
                // is shown if showError allows it.
                if (onError != null) {
                    onError(e)
                } else if (auth && e.message?.startsWith("Request failed (401)") == true) {
                    signOut("Your session has ended. Please sign in again.")
                } else if (showError) {
                    val message = e.message ?: "Something went wrong. Please try again."
                    // The App and Plans screens take no notice text, so a toast is used there.
                    if (screen == Screen.App || screen == Screen.Plans) {
                        toast(message)
                    } else {
                        notice = message
                        noticeIsError = true
                        // A failure during Boot would otherwise leave the boot screen up forever.
                        if (screen == Screen.Boot) screen = Screen.Welcome
                    }
                }
            }
        }
    }

    /**
     * Blocking network call, so callers run it on Dispatchers.IO. The path is trimmed of slashes
     * and appended to the API base; "/auth/me/" becomes "auth/me".
     */
    internal fun request(method: String, path: String, body: JSONObject?, auth: Boolean): JSONObject {
        val origin = URL("$API/" + path.trim('/'))
        var url = origin
        var currentMethod = method
        var currentBody = body
        // Redirects are followed by hand, at most five times.
        for (attempt in 0 until 6) {
            val connection = url.openConnection() as HttpURLConnection
            // Automatic following is off, so each hop passes through the host check below.
            connection.instanceFollowRedirects = false
            connection.requestMethod = currentMethod
            connection.connectTimeout = 30000
            connection.readTimeout = 60000
            connection.setRequestProperty("Accept", "application/json")
            // The bearer token is only sent to the API host, not to other redirect targets.
            if (auth && token.isNotBlank() && url.host.equals(origin.host, true)) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            // A body is written only for methods other than GET and HEAD.
            if (currentBody != null && currentMethod != "GET" && currentMethod != "HEAD") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(currentBody.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the reply.
            val code = connection.responseCode
            if (code in 300..399) {
                val location = connection.getHeaderField("Location")
                connection.disconnect()
                if (location.isNullOrBlank()) throw Exception("Request redirected ($code) without a destination.")
                if (attempt == 5) throw Exception("Too many server redirects ($code).")
                // A relative Location is resolved against the current URL.
                url = URL(url, location)
                // 303 always switches to GET, and 301 or 302 only when the method was POST; 307
                // and 308 keep the method and body.
                if (code == 303 || (code == 301 || code == 302) && currentMethod == "POST") {
                    currentMethod = "GET"
                    currentBody = null
                }
                continue
            }
            // errorStream can be null, which yields empty text.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            connection.disconnect()
            if (code in 200..299) {
                // A bare list is wrapped so that callers always get an object.
                if (text.trim().startsWith("[")) return JSONObject().put("results", JSONArray(text))
                // An empty success body becomes an empty object.
                return JSONObject(text.ifBlank { "{}" })
            }
            // The error text comes from "detail", then "message", then readableFields; a non-JSON
            // body is cut to 400 characters.
            val detail = try {
                val json = JSONObject(text)
                json.optString("detail").ifBlank { json.optString("message").ifBlank { readableFields(json) } }
            } catch (e: Exception) {
                text.trim().take(400).ifBlank { "The server returned an empty response. Please retry." }
            }
            // call and createLesson depend on this "Request failed (code): " format.
            throw Exception("Request failed ($code): " + detail.ifBlank { "Please try again." })
        }
        throw Exception("Too many server redirects.")
    }

    /**
     * Uses the fixed refresh endpoint without redirect handling. Any failure, including a non-2xx
     * reply or unreadable JSON, returns false, and call then rethrows the original error.
     */
    internal suspend fun refreshAccessToken(): Boolean = withContext(Dispatchers.IO) {
        try {
            val connection = URL("$API/auth/token/refresh/").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            connection.outputStream.use { it.write(JSONObject().put("refresh", refresh).toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            connection.disconnect()
            // A rejected refresh leaves the stored tokens unchanged.
            if (code !in 200..299) return@withContext false
            val json = JSONObject(text)
            val accessToken = json.optString("access")
            if (accessToken.isBlank()) return@withContext false
            token = accessToken
            val refreshToken = json.optString("refresh")
            // The old refresh token is kept when the server does not return a new one.
            if (refreshToken.isNotBlank()) refresh = refreshToken
            getSharedPreferences("livelearn_session", MODE_PRIVATE).edit().putString("access", token).putString("refresh", refresh).apply()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Clears every key in the session preferences, including a pending install path, then returns
     * to Welcome with the given message marked as an error.
     */
    internal fun signOut(message: String = "") { token = ""; refresh = ""; account = JSONObject(); lessons = JSONArray(); subjects = JSONArray(); busy = false; creating = false; getSharedPreferences("livelearn_session", MODE_PRIVATE).edit().clear().apply(); open(Screen.Welcome, message, true) }
    /**
     * Long toast; callers run it on the main thread.
     */
    internal fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
