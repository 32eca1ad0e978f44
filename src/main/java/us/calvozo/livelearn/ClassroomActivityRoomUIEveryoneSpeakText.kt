/*
 * Shows the label for the bulk speaking toggle, naming the action a tap would take.
 */
package us.calvozo.livelearn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.EveryoneSpeakText(everyoneCanSpeak: Boolean) {
    Text(if (everyoneCanSpeak) "Disallow everyone to speak" else "Allow everyone to speak")
}
