/*
 * Starts screen sharing from the given Intent and sets the flag and status only after enabling
 * returns; on exception the flag is left as it was, and status shows the error message or a
 * fallback.
 */
package us.calvozo.livelearn

import android.content.Intent

import androidx.compose.runtime.MutableState

import io.livekit.android.compose.types.LocalMedia
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

suspend fun startScreenShare(
    media: LocalMedia,
    intent: Intent,
    sharing: MutableState<Boolean>,
    status: MutableState<String>
) {
    try {
        media.setScreenShareEnabled(true, ScreenCaptureParams(intent))
        sharing.value = true
        status.value = "Screen sharing"
    } catch (e: Exception) {
        status.value = e.message ?: "Screen sharing failed"
    }
}
