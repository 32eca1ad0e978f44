/*
 * Failure callback for ending a lesson: it sets the ending flag back to false and puts the
 * exception message into status, or a fixed fallback when the message is null.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState

internal class EndLessonError(
    private val e: Exception,
    private val ending: MutableState<Boolean>,
    private val status: MutableState<String>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        ending.value = false
        status.value = e.message ?: "Could not end lesson"
    }
}
