/*
 * Suspend callback that turns immersive full screen off when no screen track reference is present.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState
import io.livekit.android.compose.types.TrackReference

internal class RoomUiImmersiveReset(
    private val screen: TrackReference?,
    private val activity: ClassroomActivity,
    private val immersiveScreen: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Both checks must hold, so calling it again after the reset changes nothing.
        if (screen == null && immersiveScreen.value) {
            immersiveScreen.value = false
            activity.setImmersiveLandscape(false)
        }
    }

}
