/*
 * Stand-in for LiveKit's screen-capture parameters (the real SDK needs WebRTC native libraries and
 * a media server, see stubs/livekit/README.md). The permission result is only kept.
 */
package io.livekit.android.room.track.screencapture

import android.content.Intent

/**
 * Carries the data Intent of the screen-capture permission result; a screen share needs one.
 */
class ScreenCaptureParams(val mediaProjectionPermissionResultData: Intent)
