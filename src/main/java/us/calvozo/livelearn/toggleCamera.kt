/*
 * Turns camera publishing on or off and stores the flipped flag in Compose state.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import io.livekit.android.compose.types.LocalMedia

suspend fun toggleCamera(
    media: LocalMedia,
    cameraState: MutableState<Boolean>
) {
    var cameraOn by cameraState
    media.setCameraEnabled(!cameraOn)
    // Updated after the call, so a throw leaves the state as it was.
    cameraOn = !cameraOn
}
