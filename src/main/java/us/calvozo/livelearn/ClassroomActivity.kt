/*
 * Draws small pieces of the classroom screen, each a stateless composable. A four-bar strength
 * meter is driven by a quality word, and a dialog is shown when a subscription has ended. The
 * dialog hands both of its outcomes back to the caller through callbacks. A helper joins a path
 * onto the fixed backend base to make a URL.
 */
package us.calvozo.livelearn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.net.URL

private val BG = Color(0xFF070A12)
private val CARD = Color(0xFF111827)
private val ACCENT = Color(0xFF7C3AED)
private val MUTED = Color(0xFF9AA2B6)
private val LIME = Color(0xFFC8F169)

@Composable
private fun NetworkSignalBars(signal: String) {
    // Lowercasing first makes matching case-insensitive, so "Good" and "GOOD" both light three
    // bars.
    val normalized = signal.lowercase()
    // Any word not listed lights one bar, which keeps an unknown state visibly apart from "lost",
    // which lights none.
    val activeBars = when (normalized) {
        "excellent" -> 4
        "good" -> 3
        "poor" -> 2
        "lost" -> 0
        else -> 1
    }
    val activeColor = when (normalized) {
        "excellent", "good" -> Color(0xFF4ADE80)
        "poor" -> Color(0xFFFBBF24)
        "lost" -> Color(0xFFEF4444)
        else -> Color(0xFF94A3B8)
    }
    Row(
        modifier = Modifier
            .height(16.dp)
            .padding(vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Bar heights rise 5, 8, 11 and 14 dp, and a bar takes activeColor only when its index is
        // below activeBars. For example, "poor" gives 2, so indices 0 and 1 are coloured and the
        // two tallest stay in the inactive colour.
        listOf(5, 8, 11, 14).forEachIndexed { index, height ->
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(height.dp)
                    .clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
                    .background(if (index < activeBars) activeColor else Color(0xFF475569)),
            )
        }
    }
}

/**
 * Slashes are trimmed from both ends of path, so "/courses/" and "courses" give the same URL with
 * exactly one separator after the base.
 */
private fun apiUrl(path: String): URL = URL("https://classroom.example/api/backend/${path.trim('/')}")

@Composable
private fun SubscriptionRequiredPrompt(
    onViewPlans: () -> Unit,
    onBack: () -> Unit,
) {
    // Tapping outside or pressing system back also calls onBack, so the dialog has just two
    // outcomes: view plans or go back.
    AlertDialog(
        onDismissRequest = onBack,
        confirmButton = {
            Button(onClick = onViewPlans) { Text("View subscriptions") }
        },
        dismissButton = {
            TextButton(onClick = onBack) { Text("Back") }
        },
        title = { Text("Your subscription has ended") },
        text = { Text("Subscribe to a valid plan to use the classroom again. You can manage or pause your subscription in private billing settings.") },
        containerColor = CARD,
        titleContentColor = Color.White,
        textContentColor = Color(0xFFD1D5DB),
    )
}
