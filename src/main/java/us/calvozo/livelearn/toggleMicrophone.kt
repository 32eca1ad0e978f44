/*
 * Flips the local microphone on or off and mirrors the result in the caller's Compose mic and
 * status state. Enabling starts the activity's microphone foreground service first, and disabling
 * stops it after capture is off.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import io.livekit.android.compose.types.LocalMedia

import kotlinx.coroutines.delay

suspend fun toggleMicrophone(
    activity: ClassroomActivity,
    media: LocalMedia,
    micState: MutableState<Boolean>,
    statusState: MutableState<String>
) {
    var micOn by micState
    var status by statusState
    try {
        if (!micOn) {
            // Background mic capture needs the foreground service running first
            activity.startMicrophoneForegroundService()
            // Gives the newly started service a moment before capture begins.
            delay(300)
            media.setMicrophoneEnabled(true)
            micOn = true
            status = "Mic active in background"
        } else {
            media.setMicrophoneEnabled(false)
            micOn = false
            activity.stopMicrophoneForegroundService()
            status = "Microphone muted"
        }
    } catch (e: Exception) {
        // micOn stays false when enabling throws, so the service started above is stopped again.
        if (!micOn) {
            activity.stopMicrophoneForegroundService()
        }
        status = e.message ?: "Microphone error"
    }
}
