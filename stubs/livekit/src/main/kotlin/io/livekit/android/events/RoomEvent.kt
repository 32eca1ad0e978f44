/*
 * Stand-in for LiveKit's room events (the real SDK needs WebRTC native libraries and a media
 * server, see stubs/livekit/README.md): only the two events the app reads, and the bus a room
 * sends them on.
 */
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.onSubscription

sealed class RoomEvent(val room: Room) {
    /**
     * Data another participant sent with publishData.
     */
    class DataReceived(room: Room, val data: ByteArray) : RoomEvent(room)

    /**
     * A new connection quality of [participant].
     */
    class ConnectionQualityChanged(room: Room, val participant: Participant, val quality: ConnectionQuality) : RoomEvent(room)
}

/**
 * A room's events. Collectors get [onSubscribe]'s events, then those sent after they start; none
 * are replayed.
 */
class EventBus<T> internal constructor(onSubscribe: suspend FlowCollector<T>.() -> Unit) {
    internal val flow = MutableSharedFlow<T>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<T> = flow.onSubscription(onSubscribe)
}
