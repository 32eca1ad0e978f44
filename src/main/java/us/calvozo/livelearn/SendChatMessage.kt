/*
 * Sends one chat message for the current lesson as a JSON POST holding the text and the selected
 * kind, authorized with the activity's bearer token. The network call runs on the caller's
 * dispatcher, and only the UI-state updates switch to the main thread: sentMessageUpdate on
 * success, reportSendError for any exception.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection

// Posts a chat message to the lesson; the connection is closed before any error is reported.
internal suspend fun sendChatMessage(
    activity: ClassroomActivity,
    message: String,
    chatKind: MutableState<String>,
    keyboard: SoftwareKeyboardController?,
    draft: MutableState<String>,
    status: MutableState<String>,
) {
    try {
        val connection = (apiUrl("classrooms/lessons/${activity.lessonId}/messages")
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer ${activity.access}")
            setRequestProperty(
                "Content-Type",
                "application/json",
            )
            // Without doOutput, opening outputStream below fails, so no JSON body could be
            // written.
            doOutput = true
        }
        try {
            connection.outputStream.use { output ->
                output.write(
                    JSONObject()
                        .put("text", message)
                        .put("kind", chatKind.value)
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                )
            }
            // Reading responseCode sends the request and waits for the reply, limited by
            // readTimeout.
            val code = connection.responseCode
            // Non-2xx replies arrive on errorStream, which may be null, so body can stay null.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            if (code !in 200..299) {
                // A body like {"detail":"Chat closed"} gives "Chat closed". Non-JSON or a missing
                // detail gives a blank string, so the fallback message such as "Message could not
                // be sent (403)" is used.
                val detail = runCatching { JSONObject(body.orEmpty()).optString("detail") }.getOrDefault("")
                throw IllegalStateException(detail.ifBlank { "Message could not be sent ($code)" })
            }
            withContext(Dispatchers.Main) {
                sentMessageUpdate(keyboard, draft, chatKind, status)
            }
        } finally {
            connection.disconnect()
        }
    } catch (error: Exception) {
        withContext(Dispatchers.Main) { reportSendError(error, status) }
    }
}

/**
 * Applies a successful send: the draft is cleared (only here, so failed text stays in the field
 * for another try), the keyboard hides, and the composer goes back to a normal message after
 * saying what was sent.
 */
internal fun sentMessageUpdate(
    keyboard: SoftwareKeyboardController?,
    draft: MutableState<String>,
    chatKind: MutableState<String>,
    status: MutableState<String>,
) {
    draft.value = ""
    keyboard?.hide()
    status.value = when (chatKind.value) {
        "announcement" -> "Announcement sent"
        "question" -> "Question sent"
        else -> "Message sent"
    }
    chatKind.value = "normal"
}

/**
 * Shows why a send failed, e.g. the server's "The teacher has turned off the conversation.".
 */
internal fun reportSendError(error: Exception, status: MutableState<String>) {
    status.value = error.message ?: "Message not sent"
}
