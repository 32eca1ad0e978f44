/*
 * Hides the screen-share chat banner six seconds after it appears.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

@Composable
internal fun ClassroomActivity.clearScreenShareAfterDelay(
    screenShareMessage: MutableState<Pair<String, String>?>,
) {
    // Keyed on the value, so a newer message restarts the timer.
    LaunchedEffect(screenShareMessage.value) {
        if (screenShareMessage.value != null) {
            delay(6000)
            screenShareMessage.value = null
        }
    }
}
