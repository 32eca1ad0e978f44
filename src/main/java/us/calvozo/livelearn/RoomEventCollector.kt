/*
 * Receives each room event and writes the result into the Compose state holders it was given, so
 * any UI reading them recomposes. Connection-quality changes for the local participant update the
 * network label. Data packets are decoded as UTF-8 JSON and routed on their "type" field to
 * reactions, private chat, hand raises or speaking permission. Only the permission branch reaches
 * the block after the when, which can also shut down the microphone and screen share.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import io.livekit.android.compose.types.LocalMedia
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room

import kotlin.Triple

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

class RoomEventCollector(
    private val room: Room,
    private val scope: CoroutineScope,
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
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        // Quality changes for remote participants are ignored; the label is the enum name in lower
        // case, so GOOD becomes "good".
        if (value is RoomEvent.ConnectionQualityChanged && value.participant == room.localParticipant) {
            networkQuality.value = value.quality.name.lowercase()
        }
        val event = value
        if (event is RoomEvent.DataReceived) {
            // Malformed JSON or a non-text payload throws inside this block and is dropped, so one
            // bad packet does not end collection.
            runCatching {
                val msg = JSONObject(String(event.data, Charsets.UTF_8))
                val type = msg.optString("type")
                // true only for speaking-permission messages, which are handled below
                if (when (type) {
                        "speaking_permission", "sciencehub-speaking-permission" -> true
                        "livelearn-reaction" -> {
                            // A blank sender name falls back to a generic label so the status text
                            // still reads as a sentence.
                            val sender = msg.optString("name").ifBlank { "A participant" }
                            latestReaction.value = "$sender reacted ${msg.optString("reaction")}"
                            ClassroomActivity.addReaction(reactionFeed, activity, sender, msg.optString("reaction"))
                            status.value = latestReaction.value
                            false
                        }
                        "livelearn-private-message" -> {
                            val sender = msg.optString("name").ifBlank { "Participant" }
                            val text = msg.optString("text")
                            if (text.isNotBlank()) chatMessages.add("$sender: $text")
                            false
                        }
                        "livelearn-hand-raise" -> {
                            // Only the teacher keeps the raised-hand list; for students this
                            // branch changes nothing.
                            if (isTeacher && msg.optBoolean("raised")) {
                                val identity = msg.optString("identity")
                                val name = msg.optString("name").ifBlank { identity.ifBlank { "A student" } }
                                // The key prefers identity and otherwise uses the name, e.g.
                                // identity "s1" gives key "s1" and status "s1 raised a hand" when
                                // the name is blank.
                                val key = identity.ifBlank { name }
                                // The contains check stops repeated raise messages from adding
                                // duplicate entries.
                                if (!raisedHands.contains(key)) raisedHands.add(key)
                                status.value = "$name raised a hand"
                            } else if (isTeacher) raisedHands.remove(msg.optString("identity").ifBlank { msg.optString("name") })
                            false
                        }
                        else -> false
                    }
                ) {
                    // A "speaking_permission" message applies to every receiver, while the other
                    // permission type applies only when its identity matches the local
                    // participant.
                    if (type != "speaking_permission" && msg.optString("identity") != room.localParticipant.identity?.value) return@runCatching
                    // A missing "allow" field reads as false, which revokes speaking.
                    invited.value = msg.optBoolean("allow")
                    speakingAllowed.value = invited.value
                    status.value = if (invited.value) "You can speak. Unmute to talk." else "Speaking is disabled."
                    // On revocation the microphone, its foreground service and screen share are
                    // all stopped, and the mic and sharing flags are cleared so the UI does not
                    // show them as active.
                    if (!invited.value) {
                        runCatching { media.setMicrophoneEnabled(false) }
                        activity.stopMicrophoneForegroundService()
                        runCatching { media.setScreenShareEnabled(false) }
                        mic.value = false
                        sharing.value = false
                    }
                }
            }
        }
    }
}
