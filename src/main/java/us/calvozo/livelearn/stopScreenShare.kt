/*
 * Ends screen sharing on the local media and clears the Compose sharing flag.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import io.livekit.android.compose.types.LocalMedia

suspend fun stopScreenShare(
    media: LocalMedia,
    sharingState: MutableState<Boolean>
) {
    var screenSharing by sharingState
    media.setScreenShareEnabled(false)
    // Cleared only after disabling returns, so a thrown error propagates and leaves the flag set.
    screenSharing = false
}
