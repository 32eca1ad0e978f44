/*
 * Composable button label that reads immersiveScreen, so it recomposes whenever the flag changes.
 * It shows the exit text in white while immersive mode is on and the enter text otherwise.
 */
package us.calvozo.livelearn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class FullScreenButtonText(
    private val immersiveScreen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            if (immersiveScreen.value) {
                "Exit full screen"
            } else {
                "Full screen"
            },
            color = Color.White
        )
    }
}
