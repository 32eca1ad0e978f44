/*
 * Stand-in for LiveKit's video renderer (the real Compose components are not published on Maven
 * Central and the SDK needs WebRTC native libraries, see stubs/livekit/README.md). No video flows,
 * so a track is drawn as a plain box naming its participant and source.
 */
package io.livekit.android.compose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import io.livekit.android.compose.types.TrackReference
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track

/**
 * Placeholder for [trackReference]'s video, e.g. "Ana · camera (front)" or "Ana · screen share".
 */
@Composable
fun VideoTrackView(trackReference: TrackReference, modifier: Modifier = Modifier) {
    val participant = trackReference.participant
    val who = participant.name ?: participant.identity?.value ?: "Participant"
    val camera = trackReference.publication?.track as? LocalVideoTrack
    val what = when (trackReference.source) {
        Track.Source.CAMERA -> "camera" + (camera?.options?.position?.let { " (${it.name.lowercase()})" } ?: "")
        Track.Source.SCREEN_SHARE -> "screen share"
        Track.Source.MICROPHONE -> "microphone"
    }
    Box(modifier.background(Color(0xFF1F2937)), contentAlignment = Alignment.Center) {
        Text("$who · $what", color = Color.White)
    }
}
