/*
 * Renders a full-width rounded card row for a lazy list that, when tapped, only sets the shared
 * confirmSignOut state to true and does not sign anything out itself. Code that reads that same
 * MutableState decides what happens next, so the state must be created outside and passed into the
 * constructor. The row lays out a leading icon, a label that takes the free width and a trailing
 * arrow.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the confirmation flag it writes to. It never resets the flag to false, so whoever reads
 * the flag must clear it.
 */
internal class ProfileSignOutItem(
    private val confirmSignOut: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val shape = RoundedCornerShape(18.dp)
        // remember with no keys returns the same lambda object on every recomposition, so
        // clickable is always handed one stable instance.
        val onClick = remember {
            { confirmSignOut.value = true }
        }
        // Modifier order matters: clip comes before background and clickable, so the fill and the
        // press ripple stay inside the 18 dp rounded shape. padding comes after clickable, so the
        // padded area is also tappable.
        Row(
            modifier = Modifier.fillMaxWidth().clip(shape).background(surfaceWhite)
                .border(1.dp, line, shape).clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription leaves both icons out of accessibility output, so only the
            // "Sign out" text is announced.
            Icon(
                Icons.AutoMirrored.Filled.ExitToApp,
                null,
                Modifier.size(20.dp),
                tint = errorInk
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text all the width left after the fixed-size icons and spacer,
            // which pushes the arrow to the row's end.
            Text(
                "Sign out",
                Modifier.weight(1f),
                color = errorInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Icon(
                Icons.AutoMirrored.Filled.ArrowForward,
                null,
                Modifier.size(16.dp),
                tint = muted
            )
        }
    }
}
