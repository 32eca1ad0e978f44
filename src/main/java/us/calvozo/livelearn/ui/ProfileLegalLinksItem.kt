/*
 * Draws one centred row of three fixed legal labels for a lazy list, with dot separators between
 * them. Tapping a label passes its URL to the onOpenLegal callback from the constructor. How that
 * URL is opened is left to the caller.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the callback that receives the URL of the tapped label.
 */
internal class ProfileLegalLinksItem(
    private val onOpenLegal: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The order of this list sets the on-screen order. Since the list never changes, each
            // iteration's remember keeps a stable slot.
            listOf(
                "Privacy" to "https://legal.example/privacy-policy",
                "Terms" to "https://legal.example/terms-of-service",
                "Delete account" to "https://legal.example/delete-account",
            ).forEachIndexed { index, (label, url) ->
                if (index > 0) {
                    // Drawn only when index > 0, so separators go between labels and never before
                    // the first. For example, index 0 gives "Privacy" alone and index 1 adds "·"
                    // before "Terms", giving "Privacy · Terms · Delete account".
                    Text(
                        "·",
                        Modifier.padding(horizontal = 8.dp),
                        color = muted,
                        fontSize = 12.sp
                    )
                }
                // Keyed on both the callback and the URL, so a new lambda is built only when
                // either one changes.
                val onClick = remember(onOpenLegal, url) {
                    {
                        onOpenLegal(url)
                    }
                }
                // heightIn(min = 44.dp) gives each small 11 sp label a taller tap area.
                // Role.Button tells accessibility services that the label acts as a button.
                Text(
                    label,
                    Modifier.heightIn(min = 44.dp).clickable(
                        role = Role.Button,
                        onClick = onClick,
                    )
                        .padding(horizontal = 4.dp),
                    color = emerald,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
