/*
 * Wraps ClassroomActivity.fetchSubscribedIdentities as a suspend function value on CoroutineScope,
 * so callers can pass it directly to launch or async.
 */
package us.calvozo.livelearn

import kotlinx.coroutines.CoroutineScope

/**
 * Returns the subscribed identities among [identities] via [ClassroomActivity.fetchSubscribedIdentities].
 */
internal class SubscribedIdentitiesTask(
    private val activity: ClassroomActivity,
    private val identities: List<String>,
) : suspend (CoroutineScope) -> Set<String> {
    /**
     * The scope argument is not used; the result is whatever set the activity returns.
     */
    override suspend fun invoke(scope: CoroutineScope): Set<String> =
        activity.fetchSubscribedIdentities(identities)
}
