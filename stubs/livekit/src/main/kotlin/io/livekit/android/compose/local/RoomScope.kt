/*
 * Stand-in for LiveKit's RoomScope composable (the real Compose components are not published on
 * Maven Central and the SDK needs WebRTC native libraries, see stubs/livekit/README.md). It makes
 * one in-memory Room, connects it with the token, and draws the content once connected; leaving
 * the composition disconnects.
 */
package io.livekit.android.compose.local

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.livekit.android.RoomOptions
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track

/**
 * Connects when [connect] is true, with the microphone and camera on as [audio] and [video] say.
 * [onConnected] runs after joining; a bad token calls [onError] and draws nothing.
 */
@Composable
fun RoomScope(
    url: String,
    token: String,
    audio: Boolean,
    video: Boolean,
    connect: Boolean,
    roomOptions: RoomOptions,
    onConnected: ((Room) -> Unit)?,
    onError: ((Room, Exception?) -> Unit)?,
    content: @Composable (Room) -> Unit,
) {
    val room = remember { Room() }
    var connected by remember { mutableStateOf(false) }
    LaunchedEffect(url, token, connect) {
        if (!connect) return@LaunchedEffect
        try {
            room.connect(url, token)
            room.localParticipant.setSourceEnabled(Track.Source.MICROPHONE, audio)
            room.localParticipant.setSourceEnabled(Track.Source.CAMERA, video)
            connected = true
            onConnected?.invoke(room)
        } catch (e: Exception) {
            onError?.invoke(room, e)
        }
    }
    DisposableEffect(room) {
        onDispose { room.disconnect() }
    }
    if (connected) content(room)
}
