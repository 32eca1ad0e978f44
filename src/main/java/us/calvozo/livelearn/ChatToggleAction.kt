/*
 * Posts the chat toggle as JSON to the lesson's messages endpoint, with action set_conversations,
 * the enabled flag and the activity's bearer token. The network work runs on the calling
 * dispatcher, and only the result callbacks switch to main. Any exception ends in EnableChatError,
 * so chatEnabled changes only after a 2xx reply.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Posts the classroom chat setting for the lesson and reports the result on the main thread.
 */
internal class ChatToggleAction(
    private val activity: ClassroomActivity,
    private val next: Boolean,
    private val chatEnabled: MutableState<Boolean>,
    private val status: MutableState<String>,
) : suspend () -> Unit {

    override suspend operator fun invoke() {
        var connection: HttpURLConnection? = null
        try {
            connection = (apiUrl("classrooms/lessons/${activity.lessonId}/messages")
                .openConnection() as HttpURLConnection)
                .apply {
                    requestMethod = "POST"
                    // Timeouts are in milliseconds: 15 s to connect and 20 s between reads.
                    connectTimeout = 15_000
                    readTimeout = 20_000
                    setRequestProperty(
                        "Authorization",
                        "Bearer ${activity.access}"
                    )
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                }
            connection.outputStream.use {
                it.write(
                    JSONObject()
                        .put("action", "set_conversations")
                        .put("enabled", next)
                        .toString()
                        .toByteArray()
                )
            }
            val code = connection.responseCode
            // A 2xx code reads the success stream; any other code reads the error stream so the
            // server's message can be parsed.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
            if (code !in 200..299) {
                // The message comes from the detail field: a body of {"detail":"Lesson closed"}
                // gives "Lesson closed", while a body that isn't JSON, or has a blank detail,
                // falls back to the default text.
                throw IllegalStateException(
                    runCatching { JSONObject(body.orEmpty()).optString("detail") }
                        .getOrNull()
                        .orEmpty()
                        .ifBlank { "Could not update chat setting" }
                )
            }
            withContext(Dispatchers.Main) {
                EnableChatSuccess(next, chatEnabled, status).invoke()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                EnableChatError(e, status).invoke()
            }
        } finally {
            // Released whether the exchange ends in a reply or throws midway.
            connection?.disconnect()
        }
    }
}
