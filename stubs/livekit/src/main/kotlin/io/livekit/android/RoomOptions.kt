/*
 * Stand-in for LiveKit's room options (the real SDK needs WebRTC native libraries and a media
 * server, see stubs/livekit/README.md). The options are only kept; nothing is captured.
 */
package io.livekit.android

import io.livekit.android.room.track.LocalAudioTrackOptions

/**
 * Options a room is created with; the stand-in keeps them and uses none.
 */
class RoomOptions(
    val adaptiveStream: Boolean,
    val dynacast: Boolean,
    val audioTrackCaptureDefaults: LocalAudioTrackOptions,
)
