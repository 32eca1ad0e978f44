/*
 * A suspend function object that waits 4000 ms and then puts the status back to "Connected", but
 * only while the speak prompt is still showing.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Clears the one-shot "can speak" status prompt after a grace period.
 *
 * The status resets to "Connected" only if nothing else has changed it meanwhile.
 */
internal class StatusResetTask(
    private val status: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any other status returns at once without waiting.
        if (status.value == "You can speak. Unmute to talk.") {
            delay(4000)
            // This is rechecked after the delay so that a status set elsewhere during the wait is
            // not overwritten.
            if (status.value == "You can speak. Unmute to talk.") {
                status.value = "Connected"
            }
        }
    }
}
