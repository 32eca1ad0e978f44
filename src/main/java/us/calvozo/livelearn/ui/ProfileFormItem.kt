/*
 * Renders a rounded, bordered card of personal-detail inputs as a lazy list item, editing first
 * name, last name and phone held in caller-owned MutableState. Typing writes into those states. A
 * save is requested either from the keyboard Done action on the phone field or from the Save
 * button. Both paths pass onSave the three trimmed values in first, last, phone order, and the
 * caller reports progress back through the saving flag.
 */
package us.calvozo.livelearn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun LazyItemScope.ProfileFormItem(
    firstState: MutableState<String>,
    lastState: MutableState<String>,
    phoneState: MutableState<String>,
    saving: Boolean,
    onSave: (String, String, String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(surfaceWhite)
            .border(1.dp, line, RoundedCornerShape(24.dp)).padding(18.dp),
    ) {
        Eyebrow("PERSONAL DETAILS")
        Spacer(Modifier.height(14.dp))
        // Each field writes every keystroke straight into its state, so the caller reads the
        // current text without needing a separate callback.
        AuthField("First name", firstState.value, { firstState.value = it }, "First name", KeyboardType.Text, ImeAction.Next, Icons.Filled.Person)
        Spacer(Modifier.height(12.dp))
        AuthField("Last name", lastState.value, { lastState.value = it }, "Last name", KeyboardType.Text, ImeAction.Next, Icons.Filled.Person)
        Spacer(Modifier.height(12.dp))
        AuthField(
            label = "Phone",
            value = phoneState.value,
            onValueChange = { phoneState.value = it },
            placeholder = "+256 7XX XXX XXX",
            keyboardType = KeyboardType.Phone,
            imeAction = ImeAction.Done,
            leadingIcon = Icons.Filled.Phone,
            onDone = {
                if (!saving) {
                    onSave(
                        firstState.value.trim(),
                        lastState.value.trim(),
                        phoneState.value.trim(),
                    )
                }
            },
        )
        Spacer(Modifier.height(16.dp))
        // Sends the same trimmed triple as the Done action, and its loading flag mirrors saving.
        PrimaryButton(
            text = "Save profile",
            loading = saving,
            onClick = {
                onSave(
                    firstState.value.trim(),
                    lastState.value.trim(),
                    phoneState.value.trim(),
                )
            },
        )
    }
}
