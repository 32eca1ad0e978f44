/*
 * Small building blocks shared by the screens: system bar colours, the brand mark and lockup,
 * notices, the gradient, secondary and primary buttons, the labelled text field the auth and
 * profile forms use (registered with autofill), eyebrow and section headings, round icon buttons
 * and filter pills. Also holds the lowercase colour names the create-lesson, home and profile
 * screens read; they are the colours of Theme.kt, kept in this file so their JVM getters do not
 * clash with the capitalised ones.
 */
package us.calvozo.livelearn.ui

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import us.calvozo.livelearn.R

val paper = Paper
val ink = Ink
val soft = ForestSoft
val forest = Forest
val muted = Muted
val mutedSoft = Color(0xFF9AA6A0)
val limeSoft = LimeSoft
val surfaceWhite = SurfaceWhite
val emerald = Emerald
val line = Line
val errorInk = ErrorInk

/**
 * darkBackground: the content under the status bar is dark, so its icons are drawn light.
 * darkStatus: the navigation bar is dark, so its icons are drawn light. background colours the
 * navigation bar.
 */
@Composable
fun SystemBars(darkBackground: Boolean, darkStatus: Boolean, background: Color) {
    val view = LocalView.current
    SideEffect {
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        window.navigationBarColor = background.toArgb()
        WindowCompat.getInsetsController(window, view).apply {
            isAppearanceLightStatusBars = !darkBackground
            isAppearanceLightNavigationBars = !darkStatus
        }
    }
}

/**
 * The LiveLearn logo drawable at a square size.
 */
@Composable
fun BrandMark(size: Dp) {
    Image(painterResource(R.drawable.livelearn_logo), contentDescription = "LiveLearn logo", modifier = Modifier.size(size))
}

/**
 * The mark on a rounded tile (dark when darkBackground, else white) beside the word "LiveLearn",
 * "Live" in wordColor and "Learn" in accentColor; wordSize is the tile's height.
 */
@Composable
fun BrandLockup(wordSize: Dp, wordColor: Color, accentColor: Color = Lime, darkBackground: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(wordSize).clip(RoundedCornerShape(wordSize * 0.28f)).background(if (darkBackground) ForestDeep else SurfaceWhite),
            contentAlignment = Alignment.Center,
        ) { BrandMark(size = wordSize * 0.7f) }
        Spacer(Modifier.width(10.dp))
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(color = wordColor)) { append("Live") }
                withStyle(SpanStyle(color = accentColor)) { append("Learn") }
            },
            fontSize = (wordSize.value * 0.55f).sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

@Composable
fun PoweredByOrion() {
    Text("Powered by Orion", modifier = Modifier.fillMaxWidth(), color = Muted, fontSize = 11.sp, textAlign = TextAlign.Center)
}

/**
 * A full-width message box, red-toned when error is true, green-toned otherwise.
 */
@Composable
fun Notice(message: String, error: Boolean) {
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(if (error) ErrorInk.copy(alpha = 0.08f) else ForestSoft)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Text(message, color = if (error) ErrorInk else Forest, fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The main call to action. While loading it shows a spinner instead of its text; taps are ignored
 * while loading or when not enabled.
 */
@Composable
fun GradientButton(text: String, loading: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(52.dp).alpha(if (enabled) 1f else 0.45f).clip(RoundedCornerShape(16.dp))
            .background(Brush.horizontalGradient(listOf(Forest, Emerald)))
            .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, Line),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = SurfaceWhite, contentColor = Forest),
    ) { Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}

/**
 * A solid forest button; while loading it shows a spinner and ignores taps.
 */
@Composable
fun PrimaryButton(text: String, loading: Boolean = false, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = !loading,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Forest, contentColor = Color.White),
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Forest, strokeWidth = 2.dp)
        else Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A single-line labelled field. hidden masks the text; onDone, when given, runs on the keyboard's
 * Done action; trailing sits at the end of the field. The field is registered with the autofill
 * tree under autofillTypes while it is shown (AuthFieldDisposable removes it), and asks for
 * autofill when it gains focus.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AuthField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    leadingIcon: ImageVector,
    hidden: Boolean = false,
    onDone: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    autofillTypes: List<AutofillType> = emptyList(),
) {
    val autofill = LocalAutofill.current
    val autofillTree = LocalAutofillTree.current
    val fill by rememberUpdatedState(onValueChange)
    val node = remember(autofillTypes) { AutofillNode(autofillTypes = autofillTypes, onFill = { fill(it) }) }
    DisposableEffect(autofillTree, node) {
        autofillTree += node
        AuthFieldDisposable(autofillTree, node)
    }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth()
            .onGloballyPositioned { node.boundingBox = it.boundsInWindow() }
            .onFocusChanged { if (it.isFocused) autofill?.requestAutofillForNode(node) else autofill?.cancelAutofillForNode(node) },
        label = { Text(label) },
        placeholder = { Text(placeholder, color = mutedSoft) },
        leadingIcon = { Icon(leadingIcon, contentDescription = null, tint = Muted) },
        trailingIcon = trailing,
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { if (onDone != null) onDone() else defaultKeyboardAction(ImeAction.Done) }),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
}

@Composable
fun Eyebrow(text: String) {
    Text(text, color = Emerald, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

/**
 * A list heading; when action is given it shows at the end as a link that runs onClick.
 */
@Composable
fun SectionHeader(title: String, action: String? = null, onClick: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
        if (action != null) {
            Text(
                action, color = Emerald, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(enabled = onClick != null, role = Role.Button) { onClick?.invoke() }.padding(6.dp),
            )
        }
    }
}

@Composable
fun BackButton(onBack: () -> Unit) {
    Box(Modifier.padding(end = 8.dp)) { CircleIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", Ink, SurfaceWhite, onBack) }
}

@Composable
fun CircleIconButton(icon: ImageVector, description: String, tint: Color, background: Color, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(CircleShape).background(background).clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = description, tint = tint, modifier = Modifier.size(20.dp)) }
}

/**
 * A rounded choice chip, filled forest when active.
 */
@Composable
fun FilterPill(label: String, active: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    Text(
        label,
        color = if (active) Color.White else Ink,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(shape).background(if (active) Forest else SurfaceWhite)
            .border(1.dp, if (active) Forest else Line, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}
