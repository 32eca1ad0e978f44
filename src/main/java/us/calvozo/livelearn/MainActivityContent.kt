/*
 * Renders the activity's Compose content by delegating entirely to Root.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.Composable

@Composable
private fun MainActivity.Content() = Root()
