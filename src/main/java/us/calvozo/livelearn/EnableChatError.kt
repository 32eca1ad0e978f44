/*
 * Failure callback for the chat toggle: it shows the exception message in status, or a fixed
 * fallback, and leaves chatEnabled as it was.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState

internal class EnableChatError(
    private val e: Exception,
    private val status: MutableState<String>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        status.value = e.message ?: "Could not update chat"
    }
}
