/*
 * Holds fixed pieces of the plans screen as composable lambdas: a gradient membership card, a
 * "Choose a plan" header, a "Refresh" label and a footer. The LazyItemScope lambdas fit as item
 * content in a lazy list, and the RowScope lambda fits a row-based slot such as a button's
 * content.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each property is created once with the object, so every caller shares the same lambda instance.
 */
internal object PlansScreenSingletons {
  val membershipCard: @Composable LazyItemScope.() -> Unit = {
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(Brush.linearGradient(listOf(ForestDeep, Forest, Color(0xFF14503C)))),
        ) {
          // Decorative translucent circle pushed 40dp right and 42dp up from the top-end corner;
          // the card's rounded clip trims it, so only about 110dp of its 150dp width shows inside
          // the card.
          Box(Modifier.align(Alignment.TopEnd).offset(40.dp, (-42).dp).size(150.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.06f)))
          Column(Modifier.padding(22.dp)) {
            Text("LIVELEARN MEMBERSHIP", color = Lime, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.1.sp)
            Spacer(Modifier.height(10.dp))
            // The explicit newline forces two lines, and the 32sp line height sits just above the
            // 28sp font for tight stacking.
            Text("Every class.\nOne plan.", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.7).sp, lineHeight = 32.sp)
            Spacer(Modifier.height(8.dp))
            Text("Paid classes unlocked. Free classes stay open.", color = Color(0xFFC9D7CF), fontSize = 12.sp, lineHeight = 18.sp)
          }
        }
      }
  val chooseAPlanHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("Choose a plan")
      }
  /**
   * Takes RowScope rather than LazyItemScope, so it is meant for a row slot, not a list item.
   */
  val refreshLabel: @Composable RowScope.() -> Unit = {
        Text("Refresh", color = Emerald, fontWeight = FontWeight.Bold)
      }
  val poweredByFooter: @Composable LazyItemScope.() -> Unit = {
        PoweredByOrion()
      }
}
