/*
 * Renders a card that either collects an e-mail and password for enrollment, shows a rotating code
 * derived from a secret, or shows a notice when the account is enrolled but this device has no
 * secret. DashboardPinCard holds the form state and runs the caller's suspending onEnroll inside a
 * LaunchedEffect keyed on an attempt counter. A successful result becomes the local secret, and
 * that switches the card over to DashboardPinDisplay. DashboardPinDisplay updates a timestamp once
 * per second, asks DashboardTotp for the current code and the seconds remaining, and draws both
 * with a countdown ring.
 */
package com.pritevo.app.family.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.family.ui.Card
import com.pritevo.app.ui.theme.LocalNareaColors
import kotlinx.coroutines.delay

@Composable
fun DashboardPinCard(
    isEnrolled: Boolean,
    onEnroll: suspend (String, String) -> Result<String>,
    secret: String?,
) {
    // The context is captured here so the coroutine below can look up the error text, because
    // stringResource can only be called during composition.
    val context = LocalContext.current
    // The form fields exist only in this composition, and onEnroll receives whatever values they
    // hold when the effect starts.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var enrolling by remember { mutableStateOf(false) }
    // Incremented on every enroll click; keys the LaunchedEffect so each attempt runs once.
    var attempt by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    // Seeded from the caller's secret and replaced after a successful enrollment.
    var localSecret by remember(secret) { mutableStateOf(secret) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                stringResource(R.string.dashboard_title),
                color = LocalNareaColors.current.primary,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 6.dp),
            )

            // The card has three states: no secret and not enrolled shows the form, a known secret
            // shows the live code, and enrolled without a secret shows a notice.
            if (localSecret == null && !isEnrolled) {
                Text(
                    stringResource(R.string.dashboard_intro_text),
                    color = LocalNareaColors.current.textMuted,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
                OutlinedTextField(
                    email,
                    { email = it },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    label = { Text("E-mail") },
                    singleLine = true,
                )
                OutlinedTextField(
                    password,
                    { password = it },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                error?.let {
                    Text(
                        it,
                        color = LocalNareaColors.current.threat,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
                // A click only flips state, and the actual call happens in the effect below,
                // because a suspend function cannot be called from onClick directly.
                Button(
                    onClick = {
                        enrolling = true
                        error = null
                        attempt++
                    },
                    enabled = !enrolling && email.isNotBlank() && password.length >= 8,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        stringResource(
                            if (enrolling) R.string.dashboard_busy_label
                            else R.string.dashboard_enable_button,
                        ),
                    )
                }
                // The effect exists only while enrolling is true, and the attempt key gives each
                // click a fresh run; if the card leaves composition mid-call, Compose cancels the
                // coroutine.
                if (enrolling) {
                    LaunchedEffect(attempt) {
                        // The button shows the busy label while onEnroll suspends.
                        val r = onEnroll(email, password)
                        // A successful result replaces localSecret, so the next recomposition
                        // takes the display branch instead of the form.
                        if (r.isSuccess) localSecret = r.getOrNull()
                        if (r.isFailure) {
                            // A failure keeps the form on screen with a generic message, and the
                            // cause in the Result is not shown to the user.
                            error = context.getString(R.string.dashboard_enroll_failed)
                        }
                        // Clearing the flag removes the effect from composition and turns the
                        // button back on for another attempt.
                        enrolling = false
                    }
                }
            } else if (localSecret != null) {
                // The !! is needed because a delegated state property cannot be smart-cast, and
                // the branch condition has already checked that it is non-null.
                DashboardPinDisplay(localSecret!!)
            } else {
                // Enrolled, but no local secret is available on this device.
                Text(
                    stringResource(R.string.dashboard_no_local_secret_notice),
                    color = LocalNareaColors.current.textMuted,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

// Live code from DashboardTotp, refreshed every second, with a circular
// countdown of the time left on the current code.
@Composable
private fun DashboardPinDisplay(secret: String) {
    // now is the single clock that drives both the code and the countdown, and each assignment to
    // it triggers a recomposition.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // The Unit key starts this loop once for the lifetime of the display, and it ends when the
    // composable leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }
    // The code is recomputed only when the minute bucket changes; for example, now = 120_500 and
    // now = 179_999 both give bucket 2, so the cached code is reused.
    val code = remember(/* recompute when the minute changes */ now / 60_000) {
        DashboardTotp.code(secret, atMs = now)
    }
    val secondsLeft = DashboardTotp.secondsRemaining(atMs = now)
    // The remaining seconds are scaled to a fraction of a 60-second window; for example, 45
    // seconds left gives progress 0.75.
    val progress = secondsLeft / 60f

    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            code,
            color = LocalNareaColors.current.primary,
            fontWeight = FontWeight.Bold,
            fontSize = 40.sp,
            letterSpacing = 10.sp,
            modifier = Modifier.padding(vertical = 8.dp),
        )
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(LocalNareaColors.current.mist),
            contentAlignment = Alignment.Center,
        ) {
            // At 10 seconds or fewer the ring switches from the accent colour to the threat
            // colour.
            CircularProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxSize(),
                color = if (secondsLeft <= 10) LocalNareaColors.current.threat
                    else LocalNareaColors.current.accent,
                strokeWidth = 5.dp,
            )
            Text(
                stringResource(R.string.dashboard_countdown_seconds, secondsLeft),
                color = LocalNareaColors.current.textMuted,
                fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(R.string.dashboard_code_validity_notice),
            color = LocalNareaColors.current.textMuted,
            fontSize = 13.sp,
        )
        // Refresh updates now right away instead of waiting for the next tick, but the code only
        // changes if the minute bucket has changed.
        TextButton(onClick = { now = System.currentTimeMillis() }) {
            Text("Refresh")
        }
    }
}
