/*
 * Runs an endless loop that fetches the lesson's messages over HTTP on the IO dispatcher, writes
 * the results into shared Compose state, then waits before the next request. The first successful
 * load only records the newest message id as seen, so existing history never shows up as a
 * screen-share banner. Any failure is written to status and the loop carries on.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import io.livekit.android.compose.types.TrackReference

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import java.net.HttpURLConnection

// Polls the lesson chat every 3 seconds and surfaces new messages from others while a screen is shared.
internal suspend fun ClassroomActivity.pollChatMessages(
    screen: TrackReference?,
    chatMessages: SnapshotStateList<String>,
    hasLoadedMessages: MutableState<Boolean>,
    lastSeenMessageId: MutableState<String>,
    screenShareMessage: MutableState<Pair<String, String>?>,
    chatEnabled: MutableState<Boolean>,
    status: MutableState<String>,
) {
    // Loops until the calling coroutine is cancelled, at which point the request in flight or the
    // next delay throws and ends it.
    while (true) {
        try {
            val payload = withContext(Dispatchers.IO) {
                val conn = (apiUrl("classrooms/lessons/$lessonId/messages").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Authorization", "Bearer $access")
                }
                try {
                    val code = conn.responseCode
                    // Non-2xx responses read the error body so the server's detail text can be
                    // shown.
                    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                    val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                    if (code !in 200..299) {
                        // runCatching absorbs bodies that are not JSON; a missing or blank detail
                        // gives, for example, "Could not load classroom messages (403)".
                        val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                        throw IllegalStateException(detail.orEmpty().ifBlank { "Could not load classroom messages ($code)" })
                    }
                    JSONObject(text)
                } finally {
                    // Runs whether parsing succeeds or throws, so the connection is always
                    // released.
                    conn.disconnect()
                }
            }
            val serverMessages = payload.optJSONArray("messages") ?: JSONArray()
            if (serverMessages.length() > 0) {
                // The last array element is treated as the newest message.
                val newest = serverMessages.optJSONObject(serverMessages.length() - 1)
                val newestId = newest?.optString("id").orEmpty()
                if (!hasLoadedMessages.value) {
                    hasLoadedMessages.value = true
                    lastSeenMessageId.value = newestId
                } else if (newestId.isNotBlank() && newestId != lastSeenMessageId.value) {
                    lastSeenMessageId.value = newestId
                    val isMine = newest?.optBoolean("is_mine") == true
                    // Own messages, or a new message while no screen is shared, update lastSeen
                    // but show no banner.
                    if (!isMine && screen != null) {
                        val sender = newest?.optString("sender_name").orEmpty().ifBlank { "A participant" }
                        val messageBody = newest?.optString("text").orEmpty()
                        screenShareMessage.value = sender to messageBody
                    }
                }
            } else {
                hasLoadedMessages.value = true
            }
            // Rebuilt from the full response each poll, so the list mirrors the server; entries
            // with blank text are skipped.
            chatMessages.clear()
            for (index in 0 until serverMessages.length()) {
                val item = serverMessages.optJSONObject(index) ?: continue
                val sender = if (item.optBoolean("is_mine")) "You" else item.optString("sender_name", "Participant")
                val message = item.optString("text")
                if (message.isNotBlank()) chatMessages.add("$sender: $message")
            }
            // A missing flag leaves chat enabled.
            chatEnabled.value = payload.optBoolean("conversation_enabled", true)
        } catch (exc: CancellationException) {
            throw exc
        } catch (exc: Exception) {
            status.value = exc.localizedMessage ?: "Could not refresh classroom messages"
        }
        delay(3000)
    }
}
