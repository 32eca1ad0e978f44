/*
 * Runs collection of the room's event flow through a RoomEventCollector that shares this object's
 * Compose state holders, so incoming events update the classroom UI. The constructor holds all the
 * shared state. collectRoomEvents supplies the coroutine scope and suspends while collection runs.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import io.livekit.android.compose.types.LocalMedia
import io.livekit.android.room.Room

import kotlin.Triple

import kotlinx.coroutines.CoroutineScope

internal class RoomEventsLaunch(
    private val room: Room,
    private val networkQuality: MutableState<String>,
    private val activity: ClassroomActivity,
    private val isTeacher: Boolean,
    private val raisedHands: SnapshotStateList<String>,
    private val chatMessages: SnapshotStateList<String>,
    private val invited: MutableState<Boolean>,
    private val speakingAllowed: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val media: LocalMedia,
    private val mic: MutableState<Boolean>,
    private val sharing: MutableState<Boolean>,
    private val latestReaction: MutableState<String>,
    private val reactionFeed: SnapshotStateList<Triple<String, String, Long>>,
) {
    suspend fun collectRoomEvents(
        scope: CoroutineScope,
    ) {
        // collect suspends here and calls emit once for each event, in the order the events
        // arrive.
        room.events.events.collect(
            RoomEventCollector(
                room, scope, networkQuality, activity, isTeacher, raisedHands, chatMessages, invited,
                speakingAllowed, status, media, mic, sharing, latestReaction, reactionFeed,
            )
        )
    }
}
