/*
 * Starts screen capture from the screen-capture permission result intent and updates the sharing
 * flag and status text. Failures are reported as status text instead of being thrown.
 */
package us.calvozo.livelearn

import android.content.Intent

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import io.livekit.android.compose.types.LocalMedia
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

suspend fun startScreenShare(
    media: LocalMedia,
    intent: Intent,
    sharingState: MutableState<Boolean>,
    statusState: MutableState<String>
) {
    var screenSharing by sharingState
    var status by statusState
    try {
        media.setScreenShareEnabled(true, ScreenCaptureParams(intent))
        screenSharing = true
        status = "Screen sharing"
    } catch (e: Exception) {
        // On failure the sharing flag keeps its previous value, and only the status changes.
        status = e.message ?: "Screen sharing failed"
    }
}
