/*
 * Switches the local microphone and reports the outcome through the shared mic and status Compose
 * state. Turning on runs the foreground service before capture, and turning off ends capture
 * before the service.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import io.livekit.android.compose.types.LocalMedia

import kotlinx.coroutines.delay

suspend fun toggleMicrophoneAgain(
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
            // Short wait so the foreground service is up before the microphone is enabled.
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
        // A failed enable leaves micOn false, so the service started above is shut down again.
        if (!micOn) {
            activity.stopMicrophoneForegroundService()
        }
        status = e.message ?: "Microphone error"
    }
}
