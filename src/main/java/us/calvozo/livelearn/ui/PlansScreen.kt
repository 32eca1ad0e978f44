/*
 * Renders a scrollable plan-selection screen from two JSON inputs: a plan array and an account
 * status object. PlansScreen parses the plans through readPlans into PlanOption values, reads
 * subscription details straight from status, and lays everything out as LazyColumn items. Each
 * plan becomes a PlanCard, which formats its label with planLabel and its price with money.
 * Nothing is cached: every recomposition re-reads both JSON inputs, so new data from the caller
 * after onRefresh is picked up on the next pass. Choosing a plan and refreshing are both reported
 * to the caller through callbacks.
 */
package us.calvozo.livelearn.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Horizontal insets of 20dp match every item. The 32dp bottom lets the last item scroll clear of
 * the screen edge.
 */
private val planPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 32.dp)

/**
 * All data arrives as parameters and the screen holds no state of its own. highlighted only
 * switches the notice text between the lesson-locked wording and the general premium pitch.
 */
@Composable
fun PlansScreen(
    plans: JSONArray,
    status: JSONObject,
    highlighted: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onMessage: (String) -> Unit
) {
    SystemBars(false, false, Paper)
    // While this screen is composed, the system back gesture goes to onBack, the same callback as
    // the on-screen back button.
    BackHandler(onBack = onBack)

    // Parsed on every recomposition and never empty. If no usable entries exist, readPlans
    // supplies two default plans.
    val planList = readPlans(plans)
    val subscription = status.optJSONObject("subscription")
    // A missing subscription object gives null, which orEmpty turns into an empty string. A
    // missing ends_on key gives the empty string from optString, so both cases hide the "Ends:"
    // line.
    val endsOn = subscription?.optString("ends_on").orEmpty()
    // optBoolean returns false when is_vip is absent or not a boolean, so unknown status shows as
    // not active.
    val currentPlanIsActive = status.optBoolean("is_vip")

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Paper)
            .statusBarsPadding(),
        contentPadding = planPadding,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                BackButton(onBack = onBack)
                Text(
                    text = "Choose your plan",
                    color = ForestDeep,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        item {
            Text(
                text = "Simple access. Same great library.",
                color = ForestDeep,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-0.5).sp,
                lineHeight = 28.sp
            )
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White)
                        .border(1.dp, Line, RoundedCornerShape(14.dp))
                        .padding(13.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("✨", fontSize = 18.sp)
                    Spacer(Modifier.size(11.dp))
                    // With highlighted true, the lead text says the blocked lesson needs VIP;
                    // otherwise it describes what premium includes.
                    Text(
                        if (highlighted) {
                            "VIP is required to open this lesson. Compare plans below."
                        } else {
                            "Premium gives offline video downloads and premium lesson access."
                        },
                        color = Ink,
                        fontSize = 11.sp,
                        lineHeight = 17.sp,
                        modifier = Modifier.weight(1f)
                    )
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(ForestSoft)
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(Forest),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("✓", color = Lime, fontWeight = FontWeight.ExtraBold)
                    }
                    Spacer(Modifier.size(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // The title and both lines beneath it depend only on is_vip. The end date
                        // is shown independently, so a non-VIP account with an ends_on value still
                        // shows it.
                        Text(
                            text = if (currentPlanIsActive) "VIP Active" else "Subscription status",
                            color = Forest,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = if (currentPlanIsActive) {
                                "Premium is unlocked on your account."
                            } else {
                                "Choose a plan to unlock premium lessons."
                            },
                            color = Ink,
                            fontSize = 10.sp
                        )
                        // isNotBlank also hides values made only of whitespace.
                        if (endsOn.isNotBlank()) {
                            Text("Ends: $endsOn", color = Muted, fontSize = 9.sp)
                        }
                    }
                }
            }
        }

        item {
            Eyebrow("Plans")
        }

        // Cards follow the order of the JSON array. Each card is keyed by its place in it, since
        // two plans (in two currencies, say) may share a months value.
        planList.forEachIndexed { index, option ->
            item(key = "plan-$index") {
                // The two-month plan is always the one marked as best value, whatever its price.
                // If no two-month plan exists, no card is highlighted.
                PlanCard(
                    option = option,
                    highlighted = option.months == 2,
                    onChoose = { onMessage("Plan payment sheet to be wired in task 9.") }
                )
            }
        }

        // This only forwards onRefresh. Updated content appears once the caller passes new plans
        // or status.
        item {
            Button(
                onClick = onRefresh,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Paper, contentColor = Ink)
            ) {
                Text("Refresh", fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }

        item {
            Text(
                text = "You can change plan anytime. Subscriptions are linked to your account.",
                color = Muted,
                fontSize = 11.sp,
                lineHeight = 17.sp
            )

            // Extra space below the footer text, on top of the 32dp bottom content padding.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Months is always positive and currency never blank once built by readPlans. Amount is a whole
 * number passed unchanged to money.
 */
private data class PlanOption(
    val months: Int,
    val amount: Long,
    val currency: String
)

/**
 * Entries that are not JSON objects, or whose months is missing, zero, negative or non-numeric,
 * are skipped. For example, [{"months":3,"amount":120000}, "x", {"months":0}] yields one plan:
 * PlanOption(3, 120000, "UGX").
 */
private fun readPlans(raw: JSONArray): List<PlanOption> {
    val read = mutableListOf<PlanOption>()
    for (i in 0 until raw.length()) {
        // optJSONObject gives null for non-object elements, and continue drops them.
        val item = raw.optJSONObject(i) ?: continue
        val months = item.optInt("months")
        // optInt returns 0 for a missing or unparseable months, so this one check rejects absent
        // and nonsensical values alike.
        if (months <= 0) continue
        // A missing amount becomes 0 through optLong, and a missing or blank currency falls back
        // to UGX.
        read.add(
            PlanOption(
                months = months,
                amount = item.optLong("amount"),
                currency = item.optString("currency").ifBlank { "UGX" }
            )
        )
    }
    /**
     * Used only when nothing valid was read, including an empty input array. The defaults are 1
     * month at 50,000 UGX and 2 months at 100,000 UGX.
     */
    return read.ifEmpty {
        listOf(
            PlanOption(1, 50_000, "UGX"),
            PlanOption(2, 100_000, "UGX")
        )
    }
}

/**
 * Highlighting changes the border from 1dp Line to 2dp Lime and adds the BEST VALUE badge. Label,
 * price and button stay the same.
 */
@Composable
private fun PlanCard(
    option: PlanOption,
    highlighted: Boolean,
    onChoose: () -> Unit
) {
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(SurfaceWhite)
            .border(if (highlighted) 2.dp else 1.dp, if (highlighted) Lime else Line, shape)
            .padding(18.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = planLabel(option.months),
                    color = Ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            // The badge sits at the right edge because the label column takes all remaining width
            // through weight(1f).
            if (highlighted) {
                Text(
                    text = "BEST VALUE",
                    color = Forest,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.6.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .background(LimeSoft)
                        .padding(horizontal = 8.dp, vertical = 5.dp)
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        // For example, amount 50000 with currency UGX shows as "UGX 50,000" in an English locale.
        Text(
            text = money(option.amount, option.currency),
            color = Forest,
            fontSize = 28.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.5).sp
        )

        Spacer(Modifier.height(14.dp))
        // Every card reports a choice through the same onChoose lambda given by PlansScreen, which
        // does not say which plan was picked.
        GradientButton(text = "Choose plan", onClick = onChoose)
    }
}

/**
 * Singular only for 1. Any other value, including 2 and larger counts such as 12, reads "<n>
 * months".
 */
private fun planLabel(months: Int): String {
    return when (months) {
        1 -> "1 month"
        2 -> "2 months"
        else -> "$months months"
    }
}

private fun money(amount: Long, currency: String): String {
    // The device's default locale sets the grouping separator, so 100000 becomes "100,000" in
    // English and "100.000" in German. The currency code is always placed before the number.
    val formatted = NumberFormat.getNumberInstance(Locale.getDefault()).format(amount)
    return "$currency $formatted"
}
