/*
 * Renders a "Close" text button that hides the reaction picker by setting the shared flag to
 * false.
 */
package us.calvozo.livelearn

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ReactionPickerButton(showReactionPicker: MutableState<Boolean>) {
    TextButton(
        onClick = { showReactionPicker.value = false },
        content = { Text("Close") },
    )
}
