/*
 * Ties an autofill node's registration to the lifetime of a disposable effect, and undoes that
 * registration when the effect is disposed.
 */
package us.calvozo.livelearn.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillTree

/**
 * A [DisposableEffectResult] that unregisters [autofillNode] from [autofillTree]
 * when the effect is disposed.
 */
@OptIn(ExperimentalComposeUiApi::class)
class AuthFieldDisposable(
    private val autofillTree: AutofillTree,
    private val autofillNode: AutofillNode,
) : DisposableEffectResult {
    override fun dispose() {
        // Removes the entry by node id, and leaves the map unchanged if that id is already absent.
        autofillTree.children.remove(autofillNode.id)
    }
}
