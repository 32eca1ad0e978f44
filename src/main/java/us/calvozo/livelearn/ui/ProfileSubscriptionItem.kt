/*
 * Places the subscription card in a lazy list item, passing the access flag and the plans callback
 * through unchanged.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.ProfileSubscriptionItem(
    hasSubscriptionAccess: Boolean,
    onPlans: () -> Unit,
) {
    ProfileSubscriptionCard(hasSubscriptionAccess = hasSubscriptionAccess, onPlans = onPlans)
}
