/*
 * Pairs a text label with a vector icon for one bottom destination.
 */
package us.calvozo.livelearn.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class BottomDestination(
    val label: String,
    val icon: ImageVector,
)
