/*
 * Suspend callback that finishes the given activity when invoked.
 */
package us.calvozo.livelearn

internal class EndLessonFinish(
    private val activity: ClassroomActivity,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        activity.finish()
    }

}
