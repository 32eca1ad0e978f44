/*
 * Disables screen sharing, then clears the flag; if disabling throws, the flag stays set.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState

import io.livekit.android.compose.types.LocalMedia

suspend fun stopScreenShare(
    media: LocalMedia,
    sharing: MutableState<Boolean>
) {
    media.setScreenShareEnabled(false)
    sharing.value = false
}
