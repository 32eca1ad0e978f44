/*
 * Groups the title, subtitle, icon, accent color and click handler of one quick action.
 */
package us.calvozo.livelearn.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class QuickAction(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val accent: Color,
    val onClick: () -> Unit,
)
