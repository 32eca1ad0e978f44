/*
 * Sets speaking permission for a list of participants in one pass. Each grant runs through the
 * activity on the IO dispatcher, the observable speaking list is updated to match, and a summary
 * goes to the status holder.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateSpeakingParticipants(
    everyoneCanSpeak: Boolean,
    speakableIdentities: List<String>,
    speakingParticipants: SnapshotStateList<String>,
    activity: ClassroomActivity,
    status: MutableState<String>,
) {
    // The flag describes the current state, so the target is its opposite: if everyone can speak
    // now, this pass revokes permission.
    val canSpeak = !everyoneCanSpeak
    var successCount = 0
    var failureCount = 0

    speakableIdentities.forEach { identity ->
        try {
            withContext(Dispatchers.IO) {
                activity.grant(identity, canSpeak)
            }
            if (canSpeak) {
                if (!speakingParticipants.contains(identity)) {
                    speakingParticipants += identity
                }
            } else {
                speakingParticipants -= identity
            }
            successCount += 1
        } catch (_: Exception) {
            // A failed grant leaves that identity's entry unchanged and the loop carries on. With
            // three identities and one failure, the status reads "Updated 2 participant(s); 1
            // failed".
            failureCount += 1
        }
    }

    val action = if (canSpeak) "enabled" else "disabled"
    status.value =
        if (failureCount == 0) {
            "Speaking $action for $successCount participant(s)"
        } else {
            "Updated $successCount participant(s); $failureCount failed"
        }
}
