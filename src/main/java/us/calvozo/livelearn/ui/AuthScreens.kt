/*
 * Draws the app's entry screens in Compose: a pulsing splash while starting, a welcome page
 * offering sign in or account creation, and one form that serves both sign-in and registration
 * depending on AuthMode. The screens keep only their own field text and toggles as state. They
 * report what the user wants through callbacks (onSignIn, onCreate, onBack, onSwitch, onSubmit),
 * and the caller supplies a notice message, its error flag and a loading flag. AuthScreen checks
 * the form itself before calling onSubmit and shows its own errors in the same Notice style as the
 * caller's message. A private helper scores a password on four rules and draws a four-bar meter.
 */
@file:OptIn(ExperimentalComposeUiApi::class)

package us.calvozo.livelearn.ui

import android.util.Patterns
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun BootScreen() {
    SystemBars(darkBackground = true, darkStatus = true, background = ForestDeep)
    val transition = rememberInfiniteTransition(label = "boot")
    // Scale runs from 0.94 to 1.04 over 1200 ms and back again, because Reverse mode plays each
    // cycle backwards, so the mark pulses for as long as the screen is shown.
    val scale by transition.animateFloat(
        initialValue = 0.94f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "boot-pulse"
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(ForestDeep, Forest, Color(0xFF0E4A37)))),
        contentAlignment = Alignment.Center
    ) {
        // Decorative faint circle, shifted 80dp right and 70dp up from the top-end corner so that
        // only part of it falls on screen.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 80.dp, y = (-70).dp)
                .size(240.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.05f))
        )
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The scale is applied to a wrapper Box, so only the brand mark pulses and the title
            // and spinner below keep a fixed size.
            Box(modifier = Modifier.scale(scale)) {
            BrandMark(size = 86.dp)
            }
            Spacer(Modifier.height(22.dp))
            Text("LiveLearn", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp)
            Spacer(Modifier.height(34.dp))
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Lime, strokeWidth = 2.dp)
        }
    }
}

@Composable
fun WelcomeScreen(notice: String, noticeIsError: Boolean, onSignIn: () -> Unit, onCreate: () -> Unit) {
    SystemBars(darkBackground = true, darkStatus = false, background = Paper)
    // The bottom sheet's minimum height is 34% of the screen height; for example, a screen 800dp
    // tall gives a 272dp sheet.
    val bannerHeight = (LocalConfiguration.current.screenHeightDp * 0.34f).dp
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(ForestDeep, Forest, Color(0xFF0E4A37))))
    ) {
        Box(
            Modifier.align(Alignment.TopEnd).offset(x = 80.dp, y = (-90).dp).size(250.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.05f))
        )
        Box(
            Modifier.align(Alignment.TopStart).offset(x = (-100).dp, y = 190.dp).size(220.dp).clip(CircleShape).background(Lime.copy(alpha = 0.045f))
        )
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 26.dp)) {
                Spacer(Modifier.height(22.dp))
                BrandLockup(wordSize = 46.dp, wordColor = Color.White, darkBackground = false)
            }
            // weight(1f) gives this Box all the height left between the lockup and the bottom
            // sheet, so the tagline stays vertically centred in that gap on any screen size.
            Box(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 26.dp), contentAlignment = Alignment.CenterStart) {
                Text(
                    "Learn live.",
                    color = Color.White,
                    fontSize = 46.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-1.8).sp,
                    lineHeight = 50.sp
                )
            }
            // Rounded light sheet anchored at the bottom. navigationBarsPadding comes after the
            // inner padding, so the buttons stay clear of the navigation bar on top of the 20dp
            // spacing.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = bannerHeight)
                    .clip(RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp))
                    .background(Paper)
                    .padding(horizontal = 24.dp, vertical = 20.dp)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // The caller's notice appears above the buttons only when it has visible text; a
                // blank or whitespace-only notice reserves no space.
                if (notice.isNotBlank()) {
                    Notice(message = notice, error = noticeIsError)
                    Spacer(Modifier.height(12.dp))
                }
                GradientButton(text = "Sign in", onClick = onSignIn)
                Spacer(Modifier.height(9.dp))
                SecondaryButton(text = "Create an account", onClick = onCreate)
                Spacer(Modifier.height(18.dp))
                PoweredByOrion()
            }
        }
    }
}

@Composable
fun AuthScreen(
    mode: AuthMode,
    notice: String,
    noticeIsError: Boolean,
    loading: Boolean,
    onBack: () -> Unit,
    onSwitch: () -> Unit,
    onSubmit: (String, String, String) -> Unit
) {
    val uriHandler = LocalUriHandler.current
    // The field values are remembered at this call site and are not keyed on mode. If the
    // composable stays in place while the caller switches mode, typed values carry over between
    // sign-in and registration.
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var localError by remember { mutableStateOf("") }
    // One flag drives every mode difference below: title, extra fields, keyboard actions,
    // placeholders, autofill types and the switch-link text.
    val signingIn = mode == AuthMode.SignIn

    // Validates the form and passes trimmed email and phone with the password to onSubmit.
    fun submit() {
        // The previous local error is cleared first, so an attempt that passes shows no stale
        // message.
        localError = ""
        // Checks run in a fixed order and stop at the first failure, so only one message is shown.
        // Sign-in needs only email and password, while registration also needs phone and
        // confirmation. Email and phone are trimmed, but the password is not, so a password of
        // spaces is not blank.
        if (email.trim().isBlank() || password.isBlank() || (!signingIn && (phone.trim().isBlank() || confirm.isBlank()))) { localError = "Complete all fields."; return }
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) { localError = "Enter a valid email."; return }
            if (!signingIn) {
            // Only the digits are counted, so spaces, dashes and a leading plus are allowed. "0712
            // 345 678" has 10 digits and passes; "12345678" has 8 and fails.
            if (phone.trim().count { it.isDigit() } < 9) { localError = "Enter a valid phone."; return }
            // The length and match rules apply only when registering. At sign-in any non-blank
            // password goes through unchecked.
            if (password.length < 8) { localError = "Use 8+ characters."; return }
            if (password != confirm) { localError = "Passwords don't match."; return }
            }
        onSubmit(email.trim(), phone.trim(), password)
    }

    SystemBars(darkBackground = true, darkStatus = false, background = Paper)
    // A system back press goes to the same onBack callback as the on-screen Back text.
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().background(Paper)) {
    // imePadding comes before verticalScroll, so the scrollable area shrinks above the keyboard
    // and lower fields can still be scrolled into view.
    Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(ForestDeep, Forest, Emerald)))
                .statusBarsPadding()
                .padding(horizontal = 22.dp, vertical = 14.dp)
        ) {
            // The Back text is disabled while loading, and its 44dp minimum height keeps a
            // comfortable touch target.
            Text(
                "‹  Back",
                color = Color(0xFFD3E5DC),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.heightIn(min = 44.dp).clickable(enabled = !loading, onClick = onBack).padding(vertical = 6.dp)
            )
            Spacer(Modifier.height(10.dp))
            BrandLockup(wordSize = 38.dp, wordColor = Color.White, accentColor = Lime, darkBackground = false)
            Spacer(Modifier.height(22.dp))
            Text(
                if (signingIn) "Sign in" else "Create account",
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-1).sp,
                lineHeight = 37.sp
            )
            Spacer(Modifier.height(22.dp))
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .padding(top = 16.dp)
                .navigationBarsPadding()
        ) {
            val cardShape = RoundedCornerShape(26.dp)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(cardShape)
                    .background(SurfaceWhite)
                    .border(1.dp, Line, cardShape)
                    .padding(20.dp)
            ) {
                if (notice.isNotBlank()) { Notice(notice, noticeIsError); Spacer(Modifier.height(12.dp)) }
                // The local error is drawn below any caller notice. Every field's change handler
                // resets it to empty, so the message disappears as soon as the user edits any
                // field.
                if (localError.isNotBlank()) { Notice(localError, true); Spacer(Modifier.height(12.dp)) }
                // Sign-in offers the username and email hints, and registration offers the
                // new-username hint instead. This lets autofill services tell a new credential
                // from an existing one.
                AuthField("Email", email, { email = it; localError = "" }, "name@example.com", KeyboardType.Email, ImeAction.Next, Icons.Filled.Email, autofillTypes = if (signingIn) listOf(AutofillType.Username, AutofillType.EmailAddress) else listOf(AutofillType.NewUsername, AutofillType.EmailAddress))
                if (!signingIn) {
                    Spacer(Modifier.height(14.dp))
                    AuthField("Phone", phone, { phone = it; localError = "" }, "+256 7XX XXX XXX", KeyboardType.Phone, ImeAction.Next, Icons.Filled.Phone)
                }
                Spacer(Modifier.height(14.dp))
                // In sign-in mode the password is the last field, so its Done action submits the
                // form. When registering it uses Next, and the confirm field carries the submit. A
                // single showPassword flag reveals or hides both password fields together.
                AuthField("Password", password, { password = it; localError = "" }, if (signingIn) "Password" else "8+ characters", KeyboardType.Password, if (signingIn) ImeAction.Done else ImeAction.Next, Icons.Filled.Lock, hidden = !showPassword, onDone = if (signingIn) ::submit else null, trailing = { Text(if (showPassword) "Hide" else "Show", color = Emerald, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(role = Role.Button) { showPassword = !showPassword }.padding(horizontal = 10.dp, vertical = 6.dp)) }, autofillTypes = listOf(if (signingIn) AutofillType.Password else AutofillType.NewPassword))
                if (!signingIn) {
                    Spacer(Modifier.height(8.dp)); PasswordStrength(password)
                    Spacer(Modifier.height(14.dp))
                    AuthField("Confirm password", confirm, { confirm = it; localError = "" }, "Repeat password", KeyboardType.Password, ImeAction.Done, Icons.Filled.Lock, hidden = !showPassword, onDone = ::submit)
                }
                Spacer(Modifier.height(20.dp))
                // The button and the keyboard Done actions share the local submit function, so
                // every path to onSubmit goes through the same checks.
                GradientButton(text = if (signingIn) "Sign in" else "Create account", loading = loading, onClick = ::submit)
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Text(if (signingIn) "New here?" else "Have an account?", color = Muted, fontSize = 13.sp)
                    Spacer(Modifier.width(4.dp))
                    // The mode switch is disabled while loading, so the form cannot change mode in
                    // the middle of a request.
                    Text(if (signingIn) "Create account" else "Sign in", color = Emerald, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(enabled = !loading, role = Role.Button, onClick = onSwitch).padding(horizontal = 4.dp, vertical = 4.dp))
                }
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // The policy and terms links open through the platform URI handler and stay
                    // active while loading.
                    Text("Privacy", color = Emerald, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.heightIn(min = 44.dp).clickable(role = Role.Button) { uriHandler.openUri("https://app.example/privacy-policy") }.padding(8.dp))
                    Text("·", color = Muted, fontSize = 12.sp)
                    Text("Terms", color = Emerald, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.heightIn(min = 44.dp).clickable(role = Role.Button) { uriHandler.openUri("https://app.example/terms-of-service") }.padding(8.dp))
                }
            }
            Spacer(Modifier.height(18.dp)); PoweredByOrion(); Spacer(Modifier.height(20.dp))
        }
        }
        // This Box is drawn after the scrolling Column in the same parent Box, so it sits on top
        // as a strip exactly as tall as the status bar. Content scrolled upward passes under this
        // solid strip instead of showing behind the status icons.
        Box(Modifier.fillMaxWidth().windowInsetsTopHeight(WindowInsets.statusBars).background(ForestDeep))
    }
}

@Composable
private fun PasswordStrength(text: String) {
    // Each of four rules adds one point: length of at least 8, a digit, an uppercase letter, and a
    // symbol or space. For example, "Abc12345" meets three rules and scores 3, and "abc" scores 0.
    val score = listOf(text.length >= 8, text.any(Char::isDigit), text.any(Char::isUpperCase), text.any { !it.isLetterOrDigit() }).count { it }
    // A score of 0 or 1 uses the error colour, and only 4 gets the plain Emerald colour. The label
    // below follows the same thresholds.
    val tone = when { score <= 1 -> ErrorInk; score == 2 -> Color(0xFFC46A12); score == 3 -> EmeraldBright; else -> Emerald }
    Column(Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // The first `score` bars are filled with the tone colour and the rest stay in the line
            // colour. A score of 3 fills three of the four equal-width bars; a score of 0 fills
            // none.
            repeat(4) { index -> Box(Modifier.weight(1f).height(4.dp).clip(CircleShape).background(if (index < score) tone else Line)) }
        }
        Spacer(Modifier.height(6.dp))
        Text("Strength: " + when { score <= 1 -> "Weak"; score == 2 -> "Fair"; score == 3 -> "Good"; else -> "Strong" }, color = tone, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}
