/*
 * The live classroom of one lesson. ClassroomActivity asks the backend for the lesson's join data
 * (LiveKit URL, LiveKit token and role), then shows ThemeContent, which connects the room and hands
 * it to RoomUI; RoomUI joins the classroom parts: stage, chat, controls, the teacher's raised
 * hands and participants, network bars, status line and the subscription prompt. The file also
 * draws small pieces of the classroom screen, each a stateless composable. A four-bar strength
 * meter is driven by a quality word, and a dialog is shown when a subscription has ended. The
 * dialog hands both of its outcomes back to the caller through callbacks. A helper joins a path
 * onto the backend base API to make a URL.
 */
package us.calvozo.livelearn

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import io.livekit.android.compose.types.LocalMedia
import io.livekit.android.compose.types.tracksOf
import io.livekit.android.compose.ui.VideoTrackView
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal val BG = Color(0xFF070A12)
internal val CARD = Color(0xFF111827)
internal val ACCENT = Color(0xFF7C3AED)
private val MUTED = Color(0xFF9AA2B6)
internal val LIME = Color(0xFFC8F169)

@Composable
private fun NetworkSignalBars(signal: String) {
    // Lowercasing first makes matching case-insensitive, so "Good" and "GOOD" both light three
    // bars.
    val normalized = signal.lowercase()
    // Any word not listed lights one bar, which keeps an unknown state visibly apart from "lost",
    // which lights none.
    val activeBars = when (normalized) {
        "excellent" -> 4
        "good" -> 3
        "poor" -> 2
        "lost" -> 0
        else -> 1
    }
    val activeColor = when (normalized) {
        "excellent", "good" -> Color(0xFF4ADE80)
        "poor" -> Color(0xFFFBBF24)
        "lost" -> Color(0xFFEF4444)
        else -> Color(0xFF94A3B8)
    }
    Row(
        modifier = Modifier
            .height(16.dp)
            .padding(vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Bar heights rise 5, 8, 11 and 14 dp, and a bar takes activeColor only when its index is
        // below activeBars. For example, "poor" gives 2, so indices 0 and 1 are coloured and the
        // two tallest stay in the inactive colour.
        listOf(5, 8, 11, 14).forEachIndexed { index, height ->
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(height.dp)
                    .clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
                    .background(if (index < activeBars) activeColor else Color(0xFF475569)),
            )
        }
    }
}

/**
 * Slashes are trimmed from both ends of path, so "/courses/" and "courses" give the same URL with
 * exactly one separator after the base.
 */
internal fun apiUrl(path: String): URL = URL("$API/${path.trim('/')}")

@Composable
private fun SubscriptionRequiredPrompt(
    onViewPlans: () -> Unit,
    onBack: () -> Unit,
) {
    // Tapping outside or pressing system back also calls onBack, so the dialog has just two
    // outcomes: view plans or go back.
    AlertDialog(
        onDismissRequest = onBack,
        confirmButton = {
            Button(onClick = onViewPlans) { Text("View subscriptions") }
        },
        dismissButton = {
            TextButton(onClick = onBack) { Text("Back") }
        },
        title = { Text("Your subscription has ended") },
        text = { Text("Subscribe to a valid plan to use the classroom again. You can manage or pause your subscription in private billing settings.") },
        containerColor = CARD,
        titleContentColor = Color.White,
        textContentColor = Color(0xFFD1D5DB),
    )
}

/**
 * One lesson's live classroom, opened by MainActivity.openClassroom with the extras lesson_id,
 * access_token and refresh_token. It shows nothing until the backend's join data arrives; a
 * refusal is shown as a toast with the server's detail and closes the activity.
 */
class ClassroomActivity : AppCompatActivity() {
    /**
     * The lesson id and the bearer token for backend calls, from the extras.
     */
    var lessonId = ""
        private set
    var access = ""
        private set
    /**
     * LiveKit URL, LiveKit token and "teacher" or "student", from the lesson's join data.
     */
    var server = ""
        private set
    var token = ""
        private set
    var role = "student"
        private set
    /**
     * Whether this account may speak when it joins; the teacher always can.
     */
    private var canSpeak = false
    /**
     * False when the lesson needs a subscription this account lacked when it joined.
     */
    private var subscriptionActive = true
    /**
     * The connected room, which grant tells about a speaking change.
     */
    private var liveRoom: Room? = null
    private var mediaResult: ((Boolean) -> Unit)? = null
    private val mediaPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        mediaResult?.invoke(granted)
        mediaResult = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lessonId = intent.getStringExtra("lesson_id").orEmpty()
        access = intent.getStringExtra("access_token").orEmpty()
        lifecycleScope.launch {
            try {
                val join = backend("GET", "classrooms/lessons/$lessonId/join/", null, "Could not join the lesson")
                server = join.optString("url")
                token = join.optString("token")
                role = join.optString("role", "student")
                canSpeak = join.optBoolean("can_speak")
                subscriptionActive = join.optBoolean("subscription_active", true)
                setContent { ThemeContent(this@ClassroomActivity) }
            } catch (e: Exception) {
                Toast.makeText(this@ClassroomActivity, e.message ?: "Could not join the lesson", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    override fun onDestroy() {
        stopMicrophoneForegroundService()
        super.onDestroy()
    }

    /**
     * Calls onResult(true) at once when [permission] is already granted; otherwise asks for it and
     * passes the answer on.
     */
    fun askMedia(permission: String, onResult: (Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            onResult(true)
            return
        }
        mediaResult = onResult
        mediaPermission.launch(permission)
    }

    /**
     * Sets [identity]'s speaking permission on the backend, then tells the room, where that
     * participant's RoomEventCollector applies it. A refusal throws with the server's detail.
     */
    suspend fun grant(identity: String, allow: Boolean) {
        backend(
            "POST", "classrooms/lessons/$lessonId/speaking/",
            JSONObject().put("identity", identity).put("allow", allow), "Could not update speaking permission",
        )
        liveRoom?.localParticipant?.publishData(
            JSONObject()
                .put("type", "sciencehub-speaking-permission")
                .put("identity", identity)
                .put("allow", allow)
                .toString()
                .toByteArray(Charsets.UTF_8)
        )
    }

    /**
     * Ends the lesson on the backend; a refusal throws with the server's detail.
     */
    suspend fun endLesson() {
        backend("POST", "classrooms/lessons/$lessonId/end/", JSONObject(), "Could not end lesson")
    }

    /**
     * The identities among [identities] whose accounts have an active subscription.
     */
    suspend fun fetchSubscribedIdentities(identities: List<String>): Set<String> {
        val reply = backend(
            "POST", "classrooms/lessons/$lessonId/subscribed-identities/",
            JSONObject().put("identities", JSONArray(identities)), "Could not check subscriptions",
        )
        val list = reply.optJSONArray("identities") ?: JSONArray()
        return (0 until list.length()).map { list.optString(it) }.toSet()
    }

    /**
     * On: landscape with the system bars hidden (a swipe shows them for a moment); off: back to
     * the usual orientation and bars.
     */
    fun setImmersiveLandscape(on: Boolean) {
        requestedOrientation =
            if (on) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (on) controller.hide(WindowInsetsCompat.Type.systemBars()) else controller.show(WindowInsetsCompat.Type.systemBars())
    }

    fun startMicrophoneForegroundService() {
        ContextCompat.startForegroundService(this, Intent(this, LiveLearnMicrophoneService::class.java))
    }

    fun stopMicrophoneForegroundService() {
        stopService(Intent(this, LiveLearnMicrophoneService::class.java))
    }

    /**
     * One backend call on the IO dispatcher with the bearer token, as ChatPolling makes it; a
     * non-2xx reply throws with its detail, or with fallback and the code.
     */
    private suspend fun backend(method: String, path: String, body: JSONObject?, fallback: String): JSONObject =
        withContext(Dispatchers.IO) {
            val connection = (apiUrl(path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 20_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $access")
                if (body != null) {
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                }
            }
            try {
                if (body != null) connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                if (code !in 200..299) {
                    val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                    throw IllegalStateException(detail.orEmpty().ifBlank { "$fallback ($code)" })
                }
                JSONObject(text.ifBlank { "{}" })
            } finally {
                connection.disconnect()
            }
        }

    /**
     * The room screen. Teachers get the chat switch, raised hands, the participant list and End
     * lesson; students get Raise hand, and their microphone and screen share wait for speaking
     * permission. A student on a lesson its subscription doesn't cover gets SubscriptionRequiredPrompt.
     */
    @Composable
    fun RoomUI(room: Room) {
        val activity = this
        val isTeacher = role == "teacher"
        val media = remember(room) { LocalMedia(room) }
        val scope = rememberCoroutineScope()
        val keyboard = LocalSoftwareKeyboardController.current
        val status = remember { mutableStateOf("Connected") }
        val networkQuality = remember { mutableStateOf("unknown") }
        val mic = remember { mutableStateOf(false) }
        val camera = remember { mutableStateOf(false) }
        val sharing = remember { mutableStateOf(false) }
        val handRaised = remember { mutableStateOf(false) }
        val invited = remember { mutableStateOf(canSpeak) }
        val speakingAllowed = remember { mutableStateOf(isTeacher || canSpeak) }
        val raisedHands = remember { mutableStateListOf<String>() }
        val speakingParticipants = remember { mutableStateListOf<String>() }
        val chatMessages = remember { mutableStateListOf<String>() }
        val hasLoadedMessages = remember { mutableStateOf(false) }
        val lastSeenMessageId = remember { mutableStateOf("") }
        val screenShareMessage = remember { mutableStateOf<Pair<String, String>?>(null) }
        val chatEnabled = remember { mutableStateOf(true) }
        val draft = remember { mutableStateOf("") }
        val chatKind = remember { mutableStateOf("normal") }
        val showChatActions = remember { mutableStateOf(false) }
        val latestReaction = remember { mutableStateOf("") }
        val reactionFeed = remember { mutableStateListOf<Triple<String, String, Long>>() }
        val showReactionPicker = remember { mutableStateOf(false) }
        val immersiveScreen = remember { mutableStateOf(false) }
        val ending = remember { mutableStateOf(false) }
        val subscriptionEnded = remember { mutableStateOf(false) }
        val screen = room.tracksOf(Track.Source.SCREEN_SHARE).firstOrNull()
        val cameras = room.tracksOf(Track.Source.CAMERA)
        val identities = room.remoteParticipants.keys.map { it.value }
        val everyoneCanSpeak = identities.isNotEmpty() && identities.all { it in speakingParticipants }
        val subscribed = produceState(emptySet<String>(), identities) {
            if (isTeacher && identities.isNotEmpty()) {
                value = runCatching { SubscribedIdentitiesTask(activity, identities)(this) }.getOrDefault(emptySet())
            }
        }
        val screenCapture = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            if (result.resultCode == Activity.RESULT_OK && data != null) {
                scope.launch { startScreenShare(media, data, sharing, status) }
            } else {
                status.value = "Screen sharing was not allowed"
            }
        }

        DisposableEffect(room) {
            liveRoom = room
            onDispose { liveRoom = null }
        }
        LaunchedEffect(room) {
            RoomEventsLaunch(
                room, networkQuality, activity, isTeacher, raisedHands, chatMessages, invited,
                speakingAllowed, status, media, mic, sharing, latestReaction, reactionFeed,
            ).collectRoomEvents(this)
        }
        LaunchedEffect(room) { CameraDisableLaunch(isTeacher, media).disableCamera() }
        LaunchedEffect(room) {
            // Only a student whose join found no covering subscription is checked again here.
            if (!isTeacher && !subscriptionActive) {
                val identity = room.localParticipant.identity?.value.orEmpty()
                val active = runCatching { SubscribedIdentitiesTask(activity, listOf(identity))(this) }.getOrDefault(emptySet())
                subscriptionEnded.value = identity !in active
            }
        }
        LaunchedEffect(screen) {
            pollChatMessages(screen, chatMessages, hasLoadedMessages, lastSeenMessageId, screenShareMessage, chatEnabled, status)
        }
        LaunchedEffect(screen) { RoomUiImmersiveReset(screen, activity, immersiveScreen)() }
        LaunchedEffect(status.value, block = StatusResetTask(status))
        clearScreenShareAfterDelay(screenShareMessage)

        fun toggleFullScreen() {
            immersiveScreen.value = !immersiveScreen.value
            setImmersiveLandscape(immersiveScreen.value)
        }

        fun react(reaction: String) {
            showReactionPicker.value = false
            scope.launch {
                runCatching {
                    room.localParticipant.publishData(
                        JSONObject()
                            .put("type", "livelearn-reaction")
                            .put("name", room.localParticipant.name)
                            .put("reaction", reaction)
                            .toString()
                            .toByteArray(Charsets.UTF_8)
                    )
                    addReaction(reactionFeed, activity, "You", reaction)
                    status.value = "You reacted $reaction"
                }.onFailure { status.value = "Could not send reaction" }
            }
        }

        Box(Modifier.fillMaxSize().background(BG)) {
            if (immersiveScreen.value && screen != null) {
                VideoTrackView(screen, Modifier.fillMaxSize())
                Button(onClick = { toggleFullScreen() }, modifier = Modifier.align(Alignment.TopEnd).padding(12.dp)) {
                    FullScreenButtonText(immersiveScreen)(this)
                }
            } else {
                Column(
                    Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            if (isTeacher) "Teaching live" else "Live lesson",
                            color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
                        )
                        NetworkSignalBars(networkQuality.value)
                    }
                    Text(status.value, color = MUTED)

                    // Stage: a shared screen wins over the camera tiles.
                    Box(Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(16.dp)).background(CARD)) {
                        if (screen != null) {
                            VideoTrackView(screen, Modifier.fillMaxSize())
                            Button(onClick = { toggleFullScreen() }, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                                FullScreenButtonText(immersiveScreen)(this)
                            }
                        } else if (cameras.isEmpty()) {
                            Text("No cameras are on", color = MUTED, modifier = Modifier.align(Alignment.Center))
                        } else {
                            Row(
                                Modifier.fillMaxSize().horizontalScroll(rememberScrollState()).padding(8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                cameras.forEach {
                                    VideoTrackView(it, Modifier.fillMaxHeight().width(180.dp).clip(RoundedCornerShape(12.dp)))
                                }
                            }
                        }
                        Column(Modifier.align(Alignment.BottomStart).padding(8.dp)) {
                            reactionFeed.forEach { (sender, reaction, _) -> Text("$sender $reaction", color = Color.White) }
                        }
                    }
                    screenShareMessage.value?.let { (sender, text) ->
                        Text(
                            "$sender: $text", color = BG,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(LIME).padding(10.dp),
                        )
                    }

                    // Controls
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ControlButton(if (mic.value) "Mute" else "Unmute", mic.value) {
                            when {
                                mic.value -> scope.launch { toggleMicrophone(activity, media, mic, status) }
                                !speakingAllowed.value -> status.value = "Ask the teacher for permission to speak"
                                else -> askMedia(Manifest.permission.RECORD_AUDIO) { granted ->
                                    if (granted) scope.launch { toggleMicrophone(activity, media, mic, status) }
                                    else status.value = "Microphone permission denied"
                                }
                            }
                        }
                        ControlButton(if (camera.value) "Stop camera" else "Start camera", camera.value) {
                            val toggle = { scope.launch { runCatching { toggleCamera(media, camera) }.onFailure { status.value = it.message ?: "Camera error" } } }
                            if (camera.value) {
                                toggle()
                            } else {
                                askMedia(Manifest.permission.CAMERA) { granted ->
                                    if (granted) toggle()
                                    else status.value = "Camera permission denied"
                                }
                            }
                        }
                        ControlButton("Switch camera", false) { switchCamera(room, status) }
                        ControlButton(if (sharing.value) "Stop sharing" else "Share screen", sharing.value) {
                            when {
                                sharing.value -> scope.launch {
                                    runCatching { stopScreenShare(media, sharing) }.onFailure { status.value = it.message ?: "Could not stop sharing" }
                                }
                                !speakingAllowed.value -> status.value = "Ask the teacher for permission to speak"
                                else -> getSystemService(MediaProjectionManager::class.java)
                                    ?.let { screenCapture.launch(it.createScreenCaptureIntent()) }
                            }
                        }
                        if (!isTeacher) {
                            ControlButton(if (handRaised.value) "Lower hand" else "Raise hand", handRaised.value) {
                                handRaised.value = !handRaised.value
                                scope.launch { raiseHand(room, handRaised, status) }
                            }
                        }
                        ControlButton("React", showReactionPicker.value) { showReactionPicker.value = !showReactionPicker.value }
                        ControlButton("Leave", false) { finish() }
                        if (isTeacher) {
                            ControlButton(if (ending.value) "Ending…" else "End lesson", ending.value) {
                                if (!ending.value) {
                                    ending.value = true
                                    lifecycleScope.launch(Dispatchers.IO) { EndLessonAction(activity, ending, status)() }
                                }
                            }
                        }
                    }
                    if (showReactionPicker.value) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            listOf("👏", "👍", "❤️", "🎉", "😂").forEach { reaction ->
                                TextButton(onClick = { react(reaction) }) { Text(reaction) }
                            }
                            ReactionPickerButton(showReactionPicker)
                        }
                    }

                    // Teacher: raised hands, then the participants with their speaking permission.
                    if (isTeacher) {
                        if (raisedHands.isNotEmpty()) {
                            Text("Raised hands", color = Color.White, fontWeight = FontWeight.Bold)
                            raisedHands.forEach { key ->
                                Text("✋ ${room.remoteParticipants[Participant.Identity(key)]?.name ?: key}", color = LIME)
                            }
                        }
                        LazyColumn(
                            Modifier.fillMaxWidth().heightIn(max = 240.dp),
                            content = ClassroomActivityLazyListLambda(subscribed, identities, speakingParticipants, room, everyoneCanSpeak, status),
                        )
                    }

                    // Chat
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CARD)) {
                        Row(Modifier.padding(start = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Class chat", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            if (isTeacher) {
                                TextButton(onClick = {
                                    val next = !chatEnabled.value
                                    lifecycleScope.launch(Dispatchers.IO) { ChatToggleAction(activity, next, chatEnabled, status)() }
                                }) { Text(if (chatEnabled.value) "Turn chat off" else "Turn chat on", color = LIME) }
                            } else if (!chatEnabled.value) {
                                Text("Chat is off", color = MUTED, modifier = Modifier.padding(12.dp))
                            }
                        }
                        if (chatMessages.isEmpty()) {
                            Text("No messages yet", color = MUTED, modifier = Modifier.padding(horizontal = 12.dp))
                        }
                        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 200.dp).padding(horizontal = 12.dp)) {
                            items(chatMessages.size) { Text(chatMessages[it], color = Color.White) }
                        }
                        ChatInputRowContent(isTeacher, keyboard, activity, showChatActions, chatKind, draft, chatEnabled, status)
                    }
                }
            }
            if (subscriptionEnded.value) {
                SubscriptionRequiredPrompt(
                    onViewPlans = {
                        startActivity(
                            Intent(activity, MainActivity::class.java)
                                .putExtra("open_plans", true)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        )
                        finish()
                    },
                    onBack = { finish() },
                )
            }
        }
    }

    companion object {
        /**
         * Fills the teacher's participant list: a header with the everyone toggle, then a row per
         * identity with its name, whether its microphone is on or it is a subscriber ([state] holds
         * the subscribed identities), and Invite or Revoke.
         */
        fun lazyListContent(
            state: State<*>,
            identities: List<String>,
            speakingParticipants: SnapshotStateList<String>,
            room: Room,
            everyoneCanSpeak: Boolean,
            status: MutableState<String>,
            scope: LazyListScope,
        ) {
            scope.item {
                val activity = LocalContext.current as ClassroomActivity
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Participants (${identities.size})",
                        color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
                    )
                    TextButton(
                        enabled = identities.isNotEmpty(),
                        onClick = {
                            activity.lifecycleScope.launch {
                                updateSpeakingParticipants(everyoneCanSpeak, identities, speakingParticipants, activity, status)
                            }
                        },
                    ) { EveryoneSpeakText(everyoneCanSpeak) }
                }
            }
            scope.items(
                identities.size,
                key = ItemKeyLambda({ it.toString() }, identities),
                contentType = ItemContentTypeLambda(ItemContentTypeNull, identities),
            ) { index ->
                val activity = LocalContext.current as ClassroomActivity
                val identity = identities[index]
                val participant = room.remoteParticipants[Participant.Identity(identity)]
                val name = participant?.name ?: identity
                val canSpeak = identity in speakingParticipants
                val details = listOfNotNull(
                    "mic on".takeIf { participant?.getTrackPublication(Track.Source.MICROPHONE) != null },
                    "subscriber".takeIf { identity in (state.value as? Set<*>).orEmpty() },
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(name, color = Color.White)
                        if (details.isNotEmpty()) Text(details.joinToString(" · "), color = MUTED)
                    }
                    TextButton(onClick = {
                        activity.lifecycleScope.launch(Dispatchers.IO) {
                            activity.inviteOrRevoke(identity, canSpeak, speakingParticipants, name, status)
                        }
                    }) { RevokeOrInviteText(canSpeak) }
                }
            }
        }

        /**
         * Shows [reaction] from [sender] in the stage's feed for five seconds.
         */
        fun addReaction(
            reactionFeed: SnapshotStateList<Triple<String, String, Long>>,
            activity: ClassroomActivity,
            sender: String,
            reaction: String,
        ) {
            val entry = Triple(sender, reaction, System.currentTimeMillis())
            reactionFeed.add(entry)
            activity.lifecycleScope.launch {
                delay(5000)
                reactionFeed.remove(entry)
            }
        }
    }
}

@Composable
private fun ControlButton(label: String, active: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = if (active) ACCENT else Color(0xFF252C3C)),
    ) { Text(label, color = Color.White) }
}
