/*
 * Success callback for the chat toggle: it stores the new setting in chatEnabled and writes a
 * matching enabled or disabled message to status.
 */
package us.calvozo.livelearn

import androidx.compose.runtime.MutableState

internal class EnableChatSuccess(
    private val next: Boolean,
    private val chatEnabled: MutableState<Boolean>,
    private val status: MutableState<String>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        chatEnabled.value = next
        status.value = if (next) "Classroom chat enabled" else "Classroom chat disabled"
    }
}
