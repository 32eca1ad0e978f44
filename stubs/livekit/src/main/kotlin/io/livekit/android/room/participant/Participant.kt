/*
 * Stand-in for LiveKit's participants (the real SDK needs WebRTC native libraries and a media
 * server, see stubs/livekit/README.md). A participant is the identity and name from its token and
 * the sources it publishes, held in Compose state; the local participant publishes tracks and
 * data to the other participants of its in-memory room.
 */
package io.livekit.android.room.participant

import androidx.compose.runtime.mutableStateMapOf
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

/**
 * A member of a room. Reading its publications in composition redraws on every change.
 */
open class Participant internal constructor() {
    /**
     * The token's `sub`, set when the room connects.
     */
    var identity: Identity? = null
        internal set

    /**
     * The token's `name` (its `sub` when blank), set when the room connects.
     */
    var name: String? = null
        internal set

    internal val publications = mutableStateMapOf<Track.Source, TrackPublication>()

    /**
     * The publication of [source], or null while that source is off.
     */
    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]

    @JvmInline
    value class Identity(val value: String)
}

/**
 * The participant of this device. Other participants of the same room see its publications as
 * they change, since they hold this very object.
 */
class LocalParticipant internal constructor(private val room: Room) : Participant() {
    /**
     * Delivers [data] to every other participant of the room as RoomEvent.DataReceived.
     */
    suspend fun publishData(data: ByteArray) {
        room.sendData(data)
    }

    /**
     * Publishes or unpublishes [source]; a screen share needs the capture permission's [params].
     */
    internal fun setSourceEnabled(source: Track.Source, enabled: Boolean, params: ScreenCaptureParams? = null) {
        if (!enabled) {
            publications.remove(source)
            return
        }
        if (source == Track.Source.SCREEN_SHARE && params == null) {
            throw IllegalArgumentException("Screen sharing needs the screen capture permission")
        }
        if (publications.containsKey(source)) return
        val track = if (source == Track.Source.CAMERA) LocalVideoTrack(LocalVideoTrackOptions()) else Track()
        publications[source] = TrackPublication(track)
    }
}

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }
