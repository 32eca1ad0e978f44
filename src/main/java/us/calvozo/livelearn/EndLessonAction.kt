/*
 * Calls endLesson on whatever dispatcher invokes this action, then switches to the main dispatcher
 * for the outcome. On success it hands off to EndLessonFinish, and on failure to EndLessonError.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ends the lesson and finishes the activity on the main thread; on failure, shows the error.
 */
internal class EndLessonAction(
    private val activity: ClassroomActivity,
    private val ending: MutableState<Boolean>,
    private val status: MutableState<String>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        try {
            activity.endLesson()
            withContext(Dispatchers.Main) {
                EndLessonFinish(activity).invoke()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                EndLessonError(e, ending, status).invoke()
            }
        }
    }
}
