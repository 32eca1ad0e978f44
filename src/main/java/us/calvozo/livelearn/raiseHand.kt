/*
 * Broadcasts the current hand state to the room as a UTF-8 JSON data message and sets the status
 * text from the outcome.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import io.livekit.android.room.Room

import org.json.JSONObject

suspend fun raiseHand(
    room: Room,
    handState: MutableState<Boolean>,
    statusState: MutableState<String>
) {
    // Only read here, so the message carries whatever value the caller has already set.
    val handRaised by handState
    var status by statusState
    runCatching {
        // A null identity makes put drop that key, so the payload then omits it.
        val payload = JSONObject()
            .put("type", "livelearn-hand-raise")
            .put("identity", room.localParticipant.identity?.value)
            .put("name", room.localParticipant.name)
            .put("raised", handRaised)
            .toString()
            .toByteArray(Charsets.UTF_8)
        room.localParticipant.publishData(payload)
        status = if (handRaised) "Hand raised" else "Hand lowered"
    }.onFailure {
        status = "Could not raise hand"
    }
}
