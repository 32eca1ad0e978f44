/*
 * Turns the local camera off for anyone who is not the teacher, ignoring any failure.
 */
package us.calvozo.livelearn

import io.livekit.android.compose.types.LocalMedia

internal class CameraDisableLaunch(
    private val isTeacher: Boolean,
    private val media: LocalMedia,
) {
    suspend fun disableCamera() {
        if (isTeacher) return
        runCatching { media.setCameraEnabled(false) }
    }
}
