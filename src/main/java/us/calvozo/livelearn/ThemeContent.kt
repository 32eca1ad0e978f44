/*
 * Applies a dark Material theme and opens a LiveKit room from the activity's trimmed server URL
 * and token, connecting immediately with microphone and camera off. On connect a toast appears
 * and, for the student role, microphone permission is requested; errors show a long toast posted
 * to the UI thread. The connected room is handed to the activity's RoomUI, which renders
 * everything inside.
 */
package us.calvozo.livelearn

import android.Manifest
import android.widget.Toast

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import io.livekit.android.RoomOptions
import io.livekit.android.compose.local.RoomScope
import io.livekit.android.room.track.LocalAudioTrackOptions

@Composable
internal fun ThemeContent(activity: ClassroomActivity) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = ACCENT,
            background = BG,
            surface = CARD,
            onSurface = Color.White
        )
    ) {
        // Trimming keeps pasted spaces or newlines from corrupting the URL or token.
        val roomUrl = activity.server.trim()
        val currentToken = activity.token.trim()
        // These capture settings take effect for microphone tracks created later, since the room
        // starts with audio off.
        val roomOptions = RoomOptions(
            adaptiveStream = true,
            dynacast = true,
            audioTrackCaptureDefaults = LocalAudioTrackOptions(
                noiseSuppression = true,
                echoCancellation = true,
                autoGainControl = true,
                typingNoiseDetection = true,
                highPassFilter = true
            )
        )
        RoomScope(
            url = roomUrl,
            token = currentToken,
            audio = false,
            video = false,
            connect = true,
            roomOptions = roomOptions,
            onConnected = {
                Toast.makeText(activity, "Connected", Toast.LENGTH_SHORT).show()
                if (activity.role == "student") {
                    activity.askMedia(Manifest.permission.RECORD_AUDIO) { }
                }
            },
            onError = { _, error ->
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "LiveKit connection failed: ${error?.message ?: "Check your internet connection"}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            },
            content = { room -> activity.RoomUI(room) }
        )
    }
}
