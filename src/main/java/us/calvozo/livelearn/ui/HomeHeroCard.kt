/*
 * Builds the home hero card from the first live class, the next class and counts of all classes,
 * live classes and subjects. It also decides whether the next class can be joined, and routes the
 * card's schedule and classes links to tab names through onTab.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class HomeHeroCard(
    private val live: List<JSONObject>,
    private val next: JSONObject?,
    private val all: List<JSONObject>,
    private val subjects: Int,
    private val onOpenLesson: (String) -> Unit,
    private val onTab: (String) -> Unit,
    private val now: Long,
    private val account: JSONObject
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The owner may enter an available class even before it is joinable for others
        val canJoin = next != null && (
            next.isJoinable(now) ||
                (next.isOwnedBy(account) && next.isAvailable(now))
            )
        // Only the first live class is shown, but liveCount still reports all of them.
        HeroCard(
            live = live.firstOrNull(),
            next = next,
            nextCanJoin = canJoin,
            totalClasses = all.size,
            liveCount = live.size,
            subjectCount = subjects,
            onOpenLesson = onOpenLesson,
            onOpenSchedule = { onTab("Timetable") },
            onOpenClasses = { onTab("Classes") }
        )
    }
}
