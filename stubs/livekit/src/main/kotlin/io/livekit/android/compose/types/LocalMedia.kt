/*
 * Stand-in for LiveKit's local media controls (the real Compose components are not published on
 * Maven Central and the SDK needs WebRTC native libraries, see stubs/livekit/README.md). Turning a
 * source on publishes it to the room's other participants; nothing is captured.
 */
package io.livekit.android.compose.types

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

/**
 * Turns the local participant's microphone, camera and screen share on and off.
 */
class LocalMedia(private val room: Room) {
    fun setMicrophoneEnabled(enabled: Boolean) =
        room.localParticipant.setSourceEnabled(Track.Source.MICROPHONE, enabled)

    fun setCameraEnabled(enabled: Boolean) =
        room.localParticipant.setSourceEnabled(Track.Source.CAMERA, enabled)

    /**
     * Turning on needs the screen-capture permission's result in [screenCaptureParams], else it
     * throws.
     */
    fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null) =
        room.localParticipant.setSourceEnabled(Track.Source.SCREEN_SHARE, enabled, screenCaptureParams)
}
