/*
 * Toggles one participant's speaking permission through the activity's grant. It then switches to
 * the main dispatcher to update the speaking list and post a status naming the participant. On
 * failure it posts the exception message, or a fallback when there is none.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ClassroomActivity.inviteOrRevoke(
    identity: String,
    canSpeak: Boolean,
    speakingParticipants: SnapshotStateList<String>,
    name: String,
    status: MutableState<String>,
) {
    try {
        // canSpeak is the participant's current state, so the grant requests its opposite. The
        // list changes only after this call returns without throwing.
        grant(identity, !canSpeak)
        withContext(Dispatchers.Main) {
            if (canSpeak) {
                speakingParticipants.remove(identity)
                status.value = "Speaking permission revoked for $name"
            } else {
                if (!speakingParticipants.contains(identity)) {
                    speakingParticipants.add(identity)
                }
                status.value = "$name can now speak"
            }
        }
    } catch (exception: Exception) {
        withContext(Dispatchers.Main) {
            status.value =
                exception.message
                    ?: if (canSpeak) "Could not revoke speaking permission" else "Could not invite participant"
        }
    }
}
