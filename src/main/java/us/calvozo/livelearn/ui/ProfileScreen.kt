/*
 * The Profile tab: the hero with name and role, the subscription card leading to the plans, the
 * personal-details form, sign out behind a confirmation dialog, and the legal links. ProfileScreen
 * is called in lowered form by AppScreenTabContent; profileList is the list ProfileListContent
 * builds.
 */
package us.calvozo.livelearn.ui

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * The form fields start from the account and start again whenever a new account object arrives
 * (after a save). Sign out runs onSignOut only after the dialog is confirmed.
 */
fun ProfileScreen(
    account: JSONObject,
    saving: Boolean,
    hasSubscriptionAccess: Boolean,
    onSaveProfile: (String, String, String) -> Unit,
    onPlans: () -> Unit,
    onSignOut: () -> Unit,
    onOpenUri: (String) -> Unit,
    composer: Composer,
    changed: Int,
) {
    // The same cast-and-call pattern as HomeScreen runs this body in the caller's composition.
    @Suppress("UNCHECKED_CAST")
    (@Composable {
        // With account as the key, a new account object resets the field to the account's value.
        // Otherwise the edit text survives recomposition and saved-state restore. A missing field
        // starts as "" through optString.
        val first = rememberSaveable(account) { mutableStateOf(account.optString("first_name")) }
        val last = rememberSaveable(account) { mutableStateOf(account.optString("last_name")) }
        val phone = rememberSaveable(account) { mutableStateOf(account.optString("phone_number")) }
        // Plain remember is used here, so the flag is not restored after recreation, and it has no
        // key, so it outlives an account change.
        val confirmSignOut = remember { mutableStateOf(false) }
        // The state holders are passed, not their values, so the form edits the same state that is
        // declared here.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp, 12.dp, 20.dp, 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = ProfileListContent(account, first, last, phone, hasSubscriptionAccess, onSaveProfile, saving, onPlans, confirmSignOut, onOpenUri),
        )
        // The dialog sits outside the LazyColumn, so it shows whatever the list's scroll position,
        // and only while the flag is true.
        if (confirmSignOut.value) {
            // Every way out clears the flag. Confirm clears it before calling onSignOut, so the
            // dialog never reopens from a stale true.
            AlertDialog(
                onDismissRequest = { confirmSignOut.value = false },
                title = { Text("Sign out?") },
                text = { Text("You will need to sign in again to join your classes.") },
                confirmButton = {
                    TextButton(onClick = { confirmSignOut.value = false; onSignOut() }) { Text("Sign out now") }
                },
                dismissButton = { TextButton(onClick = { confirmSignOut.value = false }) { Text("Cancel") } },
            )
        }
    } as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * The order is top bar, hero, subscription card, form, sign out, then the legal links.
 */
internal fun profileList(
    account: JSONObject,
    first: MutableState<String>,
    last: MutableState<String>,
    phone: MutableState<String>,
    hasAccess: Boolean,
    onSave: (String, String, String) -> Unit,
    saving: Boolean,
    onPlans: () -> Unit,
    confirmSignOut: MutableState<Boolean>,
    onOpenLegal: (String) -> Unit,
    scope: LazyListScope,
) {
    with(scope) {
        item { ProfileScreenTopBarItem(account)(this) }
        item { ProfileScreenHeroItem(account)(this) }
        // These two are called directly as the item content instead of being built and then
        // invoked with the scope.
        item { ProfileSubscriptionItem(hasAccess, onPlans) }
        // The form gets the live state holders and the saving flag, and sends the three values
        // through onSave.
        item { ProfileFormItem(first, last, phone, saving, onSave) }
        // These two declare invoke on LazyItemScope, so they run with the item scope as receiver.
        item { with(ProfileSignOutItem(confirmSignOut)) { invoke() } }
        item { with(ProfileLegalLinksItem(onOpenLegal)) { invoke() } }
    }
}

/**
 * The account's initial in a circle, its display name, role and email.
 */
@Composable
fun ProfileHero(account: JSONObject) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp))
            .background(Brush.linearGradient(listOf(ForestDeep, forest))).padding(20.dp),
    ) {
        Box(Modifier.size(56.dp).clip(CircleShape).background(Lime), contentAlignment = Alignment.Center) {
            // take(1) of an empty display name gives "", which leaves the circle blank.
            Text(account.displayName().take(1).uppercase(), color = ForestDeep, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.height(12.dp))
        Text(account.displayName(), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(account.roleLabel(), color = Lime, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The email and its spacer are shown only when the email is not blank, so an absent
            // email leaves just the role.
            if (account.optString("email").isNotBlank()) {
                Spacer(Modifier.width(8.dp))
                Text(account.optString("email"), color = ForestSoft, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Whether a subscription is active, with a button that runs onPlans.
 */
@Composable
fun ProfileSubscriptionCard(hasSubscriptionAccess: Boolean, onPlans: () -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    Column(Modifier.fillMaxWidth().clip(shape).background(surfaceWhite).border(1.dp, line, shape).padding(18.dp)) {
        Eyebrow("SUBSCRIPTION")
        Spacer(Modifier.height(8.dp))
        // The heading and the line below both depend on hasSubscriptionAccess alone.
        Text(
            if (hasSubscriptionAccess) "Subscription active" else "No active subscription",
            color = ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            if (hasSubscriptionAccess) "Every paid class is open to you." else "Free lessons and general meetings are open to you; subscribe for every paid class.",
            color = muted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(14.dp))
        // The button is shown whether or not a subscription is active.
        SecondaryButton("View plans", onPlans)
    }
}
