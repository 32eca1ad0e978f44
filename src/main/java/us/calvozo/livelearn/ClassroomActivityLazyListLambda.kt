/*
 * Wraps a list-building call in a function object. Invoking it with a LazyListScope passes the
 * captured classroom state, identities, speaking list, room, speak flag and status holder to
 * ClassroomActivity.lazyListContent, which fills that scope.
 */
package us.calvozo.livelearn

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import io.livekit.android.room.Room

class ClassroomActivityLazyListLambda(
    private val state: State<*>,
    private val identities: List<String>,
    private val speakingParticipants: SnapshotStateList<String>,
    private val room: Room,
    private val everyoneCanSpeak: Boolean,
    private val status: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The scope goes last, after the captured values. Each invocation reads the current
        // contents of the state holders, so a rebuilt list reflects their latest values.
        ClassroomActivity.lazyListContent(
            state,
            identities,
            speakingParticipants,
            room,
            everyoneCanSpeak,
            status,
            scope,
        )
    }
}
