/*
 * Renders the dashboard greeting block as a lazy-list item: an eyebrow label, a time-of-day
 * greeting with the user's name, and a status line about classes. The status comes from the live
 * list and next class passed in at construction, so it reflects that snapshot rather than fetching
 * anything itself.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class HomeHeader(
    private val name: String,
    private val live: List<JSONObject>,
    private val next: JSONObject?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Eyebrow("YOUR DASHBOARD")
            Spacer(Modifier.height(6.dp))
            // Long names wrap to at most two lines and are ellipsized after that.
            Text(
                greetingForNow() + ", " + name,
                color = ink,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-0.7).sp,
                lineHeight = 31.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            // Live classes take priority over the next class. With one live class and a next class
            // set, only "Class live now." shows; with neither, the generic label shows.
            Text(
                when {
                    live.isNotEmpty() -> "Class live now."
                    next != null -> "Next class · " + prettyWhen(next.startsAt())
                    else -> "Your classes"
                },
                color = muted,
                fontSize = 13.sp,
                lineHeight = 19.sp
            )
        }
    }
}
