/*
 * Stand-in for LiveKit's tracks and publications (the real SDK needs WebRTC native libraries and a
 * media server, see stubs/livekit/README.md). No media flows.
 */
package io.livekit.android.room.track

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A published track of one source.
 */
open class Track internal constructor() {
    /**
     * Where a track comes from.
     */
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE }
}

/**
 * A camera track of the local participant; its [options] tell which camera it uses.
 */
class LocalVideoTrack internal constructor(options: LocalVideoTrackOptions) : Track() {
    /**
     * Compose state, so a placeholder showing the position redraws after a switch.
     */
    var options by mutableStateOf(options)
        private set

    /**
     * Moves the track to the camera at [position].
     */
    fun switchCamera(position: CameraPosition) {
        options = options.copy(position = position)
    }
}

/**
 * Capture options of a camera track; a new camera track starts at the front camera.
 */
data class LocalVideoTrackOptions(val position: CameraPosition? = CameraPosition.FRONT)

enum class CameraPosition { FRONT, BACK }

/**
 * Capture options for microphone tracks; kept, not applied.
 */
data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean,
    val echoCancellation: Boolean,
    val autoGainControl: Boolean,
    val typingNoiseDetection: Boolean,
    val highPassFilter: Boolean,
)

/**
 * One source published by a participant, with its track.
 */
class TrackPublication internal constructor(val track: Track?)
