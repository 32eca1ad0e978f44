/*
 * Labels the per-participant toggle: "Revoke" in one colour when the participant can speak,
 * otherwise "Invite" in another.
 */
package us.calvozo.livelearn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.RevokeOrInviteText(canSpeak: Boolean) {
    Text(
        text = if (canSpeak) "Revoke" else "Invite",
        color = if (canSpeak) Color(0xFFFCA5A5) else LIME,
    )
}
