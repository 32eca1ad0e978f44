/*
 * Renders the chat composer row and routes the user's choices into state owned by the caller. The
 * plus button opens a menu that switches chatKind between "normal", "announcement" and "question".
 * The text field writes every keystroke into draft. The send button, like the keyboard's send
 * key, trims draft and passes it, with the current chatKind, to sendChatMessage. No state of its
 * own is held, so the row recomposes whenever any passed MutableState changes. Sending runs on the
 * activity's lifecycleScope off the main thread, and only the handling of the result returns to
 * Main.
 */
package us.calvozo.livelearn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Chat input row: an actions menu button, the message field and the send button.
 */
@Composable
internal fun ChatInputRowContent(
    isTeacher: Boolean,
    keyboard: SoftwareKeyboardController?,
    activity: ClassroomActivity,
    showChatActions: MutableState<Boolean>,
    chatKind: MutableState<String>,
    draft: MutableState<String>,
    chatEnabled: MutableState<Boolean>,
    status: MutableState<String>,
) {
    // Bottom alignment keeps both round buttons level with the last line of the text field as it
    // grows toward its 128dp cap.
    Row(
        modifier =
            Modifier
                .padding(
                    start = 7.dp,
                    top = 7.dp,
                    end = 8.dp,
                    bottom = 7.dp,
                ),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart,
        ) {
            // This button only opens the menu; dismissing the menu and every item click set
            // showChatActions back to false.
            IconButton(
                onClick = { showChatActions.value = true },
                modifier =
                    Modifier
                        .size(40.dp)
                        .background(
                            color = Color(0xFF252C3C),
                            shape = CircleShape,
                        ),
            ) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = stringResource(R.string.chat_more_actions),
                    modifier = Modifier.size(24.dp),
                    tint = Color.White,
                )
            }
            DropdownMenu(
                expanded = showChatActions.value,
                onDismissRequest = { showChatActions.value = false },
            ) {
                DropdownMenuItem(
                    text = {
                        Text(
                            text =
                                stringResource(
                                    if (isTeacher) {
                                        // The label names the action a tap will take, not the
                                        // current mode. A teacher already in announcement mode
                                        // sees the free-chat option; any other teacher mode shows
                                        // the announcement option. Example: a teacher with
                                        // chatKind "question" sees chat_make_announcement, and
                                        // tapping it sets "announcement".
                                        if (chatKind.value == "announcement") {
                                            R.string.chat_free
                                        } else {
                                            R.string.chat_make_announcement
                                        }
                                    } else {
                                        // Non-teachers see only this entry, and it always resets
                                        // chatKind to "normal", so they cannot reach announcement
                                        // or question from this menu.
                                        R.string.chat_normal
                                    },
                                ),
                        )
                    },
                    onClick = {
                        chatKind.value =
                            if (isTeacher) {
                                // Only "announcement" toggles back to "normal"; both "normal" and
                                // "question" switch to "announcement".
                                if (chatKind.value == "announcement") "normal" else "announcement"
                            } else {
                                "normal"
                            }
                        showChatActions.value = false
                    },
                )
                if (isTeacher) {
                    // The question entry is built only for teachers and sets chatKind directly,
                    // whatever the previous kind was.
                    DropdownMenuItem(
                        text = {
                            Text(text = stringResource(R.string.chat_question))
                        },
                        onClick = {
                            chatKind.value = "question"
                            showChatActions.value = false
                        },
                    )
                }
            }
        }
        // weight(1f) gives the field all width left by the fixed 40dp and 42dp buttons. Teachers
        // can always type; others only while chatEnabled is true.
        BasicTextField(
            value = draft.value,
            onValueChange = { draft.value = it },
            modifier =
                Modifier
                    .weight(1f)
                    .heightIn(42.dp, 128.dp)
                    .padding(vertical = 10.dp),
            enabled = chatEnabled.value || isTeacher,
            textStyle =
                MaterialTheme
                    .typography.bodyLarge
                    .copy(color = Color.White),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions =
                KeyboardActions(
                    onSend = {
                        if (!draft.value.isBlank()) {
                            keyboard?.hide()
                            activity.lifecycleScope.launch(Dispatchers.IO) {
                                sendChatMessage(activity, draft.value.trim(), chatKind, keyboard, draft, status)
                            }
                        }
                    },
                ),
            cursorBrush = SolidColor(LIME),
            decorationBox = { innerTextField ->
                Box {
                    // The placeholder shows only for a truly empty draft. A whitespace-only draft
                    // hides it even though sending stays disabled.
                    if (draft.value.isEmpty()) {
                        Text(
                            text =
                                stringResource(
                                    if (chatKind.value == "announcement") {
                                        // Both "normal" and "question" fall through to the general
                                        // placeholder.
                                        R.string.chat_placeholder_announcement
                                    } else {
                                        R.string.chat_placeholder_general
                                    },
                                ),
                            color = Color.White.copy(alpha = 0.78f),
                            maxLines = 1,
                        )
                    }
                    // The inner field is drawn after the placeholder, so the cursor and typed text
                    // sit on top of it.
                    innerTextField()
                }
            },
        )
        // This uses the same gate as the field's enabled flag plus a non-blank draft. Example: a
        // teacher with draft "  " gets false, and a non-teacher with text but chat disabled also
        // gets false.
        val sendAvailable: Boolean = !draft.value.isBlank() && (chatEnabled.value || isTeacher)
        IconButton(
            onClick = {
                val text = draft.value.trim()
                if (text.isNotEmpty()) {
                    // The trimmed text is what gets sent, so "  hi " goes out as "hi". chatKind is
                    // read inside the coroutine, so the kind used is the value when it runs, not
                    // when the button was tapped.
                    activity.lifecycleScope.launch(Dispatchers.IO) {
                        sendChatMessage(activity, text, chatKind, keyboard, draft, status)
                    }
                }
            },
            modifier =
                Modifier
                    .size(42.dp)
                    .background(
                        color =
                            if (!draft.value.isBlank()) {
                                // The colour depends only on whether the draft is non-blank and
                                // ignores the chatEnabled and teacher check used for enabled.
                                ACCENT
                            } else {
                                Color(0xFF303849)
                            },
                        shape = CircleShape,
                    ),
            enabled = sendAvailable,
        ) {
            Icon(
                imageVector = Icons.Default.ArrowUpward,
                contentDescription = stringResource(R.string.chat_send),
                modifier = Modifier.size(24.dp),
                tint = Color.White,
            )
        }
    }
}
