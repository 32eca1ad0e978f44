/*
 * Toggles the local participant's published camera between front and back and reports the outcome
 * through a shared Compose text state; any exception from the lookup or the switch is caught, and
 * its message or a fallback is shown instead.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState

import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track

fun switchCamera(room: Room, status: MutableState<String>) {
    try {
        val publication = room.localParticipant.getTrackPublication(Track.Source.CAMERA)
        // Null when nothing is published for the camera or its track isn't a LocalVideoTrack.
        val camera = publication?.track as? LocalVideoTrack
        if (camera == null) {
            status.value = "Turn on your camera before switching"
            return
        }

        // Unknown positions fall back to the back camera.
        val nextPosition = if (camera.options.position == CameraPosition.BACK) {
            CameraPosition.FRONT
        } else {
            CameraPosition.BACK
        }
        camera.switchCamera(position = nextPosition)
        status.value =
            if (nextPosition == CameraPosition.BACK) "Back camera selected" else "Front camera selected"
    } catch (e: Exception) {
        status.value = e.message ?: "Could not switch camera"
    }
}
