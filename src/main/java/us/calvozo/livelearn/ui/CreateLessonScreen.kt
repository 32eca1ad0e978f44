/*
 * Builds the form a teacher fills in to start a lesson right away, then passes the chosen values
 * to onStart. The user picks either a subject class or a general meeting. General mode hides the
 * subject, title, description and access controls. All form state lives in rememberSaveable
 * fields, so the choices survive recreation, and the subject pills come from the subjects array.
 * When the button is pressed, the state is turned into one onStart call. In that call, general
 * mode forces a null subject and free access.
 */
package us.calvozo.livelearn.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray

/**
 * onStart receives, in order: the subject id or null, the general flag, the minutes, the free
 * flag, and the trimmed title and description. isBusy is passed to the button only as its loading
 * state.
 */
@Composable
fun CreateLessonScreen(
    subjects: JSONArray,
    isBusy: Boolean,
    onBack: () -> Unit,
    onStart: (String?, Boolean, Int, Boolean, String, String) -> Unit,
) {
    // Saveable state keeps the current choices across configuration changes. The form opens in
    // subject-class mode.
    var isGeneral by rememberSaveable { mutableStateOf(false) }
    var subjectId by rememberSaveable { mutableStateOf("") }
    // The default of 60 is one of the fixed duration options below, so one pill is already active
    // on first show.
    var durationMinutes by rememberSaveable { mutableStateOf(60) }
    var isFree by rememberSaveable { mutableStateOf(true) }
    var title by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }

    // Keyed on the subjects instance, so the array is converted again only when a different
    // JSONArray is passed in.
    val subjectList = remember(subjects) { subjects.toObjectList() }

    // Preselect the first subject when none is chosen yet
    LaunchedEffect(subjectList) {
        // Runs again whenever subjectList changes, but fills the id only while it is blank, so a
        // pill the user tapped is kept. With ids "a" and "b" it picks "a". With an empty list,
        // firstOrNull gives null and orEmpty gives "", so the start button stays disabled in
        // subject mode.
        if (subjectId.isBlank()) subjectId = subjectList.firstOrNull()?.optString("id").orEmpty()
    }

    SystemBars(darkBackground = false, darkStatus = false, background = paper)
    // Sends system back gestures to the same onBack used by the on-screen back button.
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(paper)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 32.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", ink, soft, onBack)
            Spacer(Modifier.width(8.dp))
            Text("Back", color = forest, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(18.dp))
        Eyebrow("TEACHER")
        Spacer(Modifier.height(6.dp))
        Text(
            "Start lesson",
            color = ink,
            fontSize = 28.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.8).sp,
            lineHeight = 33.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text("Choose a class type.", color = muted, fontSize = 14.sp, lineHeight = 21.sp)
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            ModeCard(
                title = "Subject class",
                subtitle = "Subject lesson",
                selected = !isGeneral,
                onClick = { isGeneral = false },
                modifier = Modifier.weight(1f),
            )
            ModeCard(
                title = "General meeting",
                subtitle = "Open access",
                selected = isGeneral,
                onClick = { isGeneral = true },
                modifier = Modifier.weight(1f),
            )
        }

        // Switching modes only hides the subject fields and never clears them. Switching back to
        // subject mode shows the earlier subject, title, description and access choice again.
        if (isGeneral) {
            Spacer(Modifier.height(16.dp))
            Notice("Free and open to everyone.", error = false)
        } else {
            Spacer(Modifier.height(20.dp))
            Eyebrow("SUBJECT")
            Spacer(Modifier.height(8.dp))
            // An empty list shows only a notice, leaving subjectId blank and the start button
            // disabled in subject mode.
            if (subjectList.isEmpty()) {
                Notice("No subjects available.", error = true)
            } else {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A pill is active when its id equals subjectId. A subject with a blank name
                    // is labeled "Subject".
                    subjectList.forEach { subject ->
                        val id = subject.optString("id")
                        FilterPill(
                            label = subject.optString("name").ifBlank { "Subject" },
                            active = subjectId == id,
                            onClick = { subjectId = id },
                        )
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            // take(160) caps the title, so pasting 200 characters keeps only the first 160.
            OutlinedTextField(
                value = title,
                onValueChange = { title = it.take(160) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Title") },
                placeholder = { Text("Lesson title", color = mutedSoft) },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
            Spacer(Modifier.height(10.dp))
            // The description is capped the same way, but at 180 characters.
            OutlinedTextField(
                value = description,
                onValueChange = { description = it.take(180) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Description") },
                placeholder = { Text("What this lesson is about", color = mutedSoft) },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
            Spacer(Modifier.height(20.dp))
            Eyebrow("ACCESS")
            Spacer(Modifier.height(8.dp))
            // The two pills are mutually exclusive views of one boolean. This choice is used only
            // in subject mode.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterPill("Free lesson", isFree) { isFree = true }
                FilterPill("Subscribers", !isFree) { isFree = false }
            }
        }

        Spacer(Modifier.height(20.dp))
        Eyebrow("DURATION")
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // durationMinutes is only ever set from this fixed list. Both modes share the same
            // duration choice.
            listOf(30, 45, 60, 90, 120, 180).forEach { minutes ->
                FilterPill("$minutes min", durationMinutes == minutes) { durationMinutes = minutes }
            }
        }

        Spacer(Modifier.height(26.dp))
        val buttonTitle = if (isGeneral) "Start general meeting" else "Start lesson now"
        // General mode is always enabled. Subject mode needs a subject id and a non-blank title
        // and description. isNotBlank rejects input made only of spaces, so a title of "   " keeps
        // the button disabled.
        val enabled = isGeneral || (subjectId.isNotBlank() && title.isNotBlank() && description.isNotBlank())
        // The trims happen only here, so a title typed as "  Algebra " arrives as "Algebra". In
        // general mode the call is, for example, onStart(null, true, 60, true, …). Title and
        // description are still sent trimmed, holding whatever was typed earlier, or "" if nothing
        // was.
        GradientButton(
            text = buttonTitle,
            loading = isBusy,
            enabled = enabled,
            onClick = {
                onStart(
                    if (isGeneral) null else subjectId,
                    isGeneral,
                    durationMinutes,
                    if (isGeneral) true else isFree,
                    title.trim(),
                    description.trim(),
                )
            },
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "Starts now.",
            modifier = Modifier.fillMaxWidth(),
            color = mutedSoft,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
        Spacer(Modifier.height(20.dp))
        PoweredByOrion()
    }
}

/**
 * Builds a selectable card. clip comes before background so the fill follows the 20dp rounded
 * corners. clickable comes before padding so the whole card, padding included, is the touch
 * target, and Role.Button labels it as a button for accessibility services. selected switches the
 * fill, border and text colors together.
 */
@Composable
private fun ModeCard(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(if (selected) limeSoft else surfaceWhite)
            .border(1.dp, if (selected) emerald else line, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(14.dp),
    ) {
        Text(title, color = if (selected) forest else ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(3.dp))
        Text(subtitle, color = if (selected) emerald else muted, fontSize = 11.sp, lineHeight = 15.sp)
    }
}
