/*
 * Stand-in for LiveKit's track references (the real Compose components are not published on Maven
 * Central and the SDK needs WebRTC native libraries, see stubs/livekit/README.md): which
 * participant publishes which source, and a lookup of those in a room.
 */
package io.livekit.android.compose.types

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

/**
 * One published source of one participant; equal while the same publication stands.
 */
data class TrackReference(
    val participant: Participant,
    val publication: TrackPublication?,
    val source: Track.Source,
)

/**
 * The published [sources] of the local participant, then of the others. Called in composition, it
 * redraws when publications or participants change.
 */
fun Room.tracksOf(vararg sources: Track.Source): List<TrackReference> =
    (listOf<Participant>(localParticipant) + remoteParticipants.values).flatMap { participant ->
        sources.mapNotNull { source ->
            participant.getTrackPublication(source)?.let { TrackReference(participant, it, source) }
        }
    }
