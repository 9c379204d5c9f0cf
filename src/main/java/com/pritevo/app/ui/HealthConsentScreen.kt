/*
 * Renders the health-data consent as a full screen that scrolls, and hands the user's choice back
 * to the caller through onAnswered, without storing it here. On entry it calls
 * HealthConsent.markShown once. The screen then shows an optional SOS button, a title, five
 * statements, a link to the full privacy text, and matching YES and NO buttons, plus a postpone
 * option when canPostpone is true. A local showPrivacy flag swaps the whole screen for the legal
 * reader until that reader closes or back is pressed.
 */
package com.pritevo.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.data.HealthConsentPolicy
import com.pritevo.app.ui.theme.FixedColors

// Il consenso salute come SCHERMATA dedicata, mai un dialog: il « no » ha
// lo stesso peso del «sì». In più porta il contatto di protezione attiva
// (SOS).
@Composable
fun HealthConsentScreen(
    // Se true, mostra la nota e il pulsante per rimandare la risposta.
    canPostpone: Boolean,
    onAnswered: (HealthConsentPolicy.Answer) -> Unit,
    onPostpone: () -> Unit = {},
    // Protezione attiva (SOS): pulsante proprio, sopra le frasi.
    onSos: (() -> Unit)? = null,
) {
    // The context is read here so that the one-time markShown effect below can use it.
    val ctx = LocalContext.current

    // Il consenso SI FA mostrando le frasi di sotto: segnalo che sono
    // state mostrate.
    LaunchedEffect(Unit) { HealthConsent.markShown(ctx) }

    // This is remember, not rememberSaveable, so an open privacy reader falls back to the consent
    // screen when the activity is recreated. The LaunchedEffect above comes before the early
    // return, so it stays in composition and does not run markShown again when privacy closes.
    var showPrivacy by remember { mutableStateOf(false) }
    // While the flag is true, the consent column is left out of composition. Its scroll state is
    // dropped with it, so closing privacy shows the screen from the top again.
    if (showPrivacy) {
        // Il back chiude la privacy, non lascia il consenso.
        BackHandler { showPrivacy = false }
        // The reader's close callback and the back handler both clear the same flag, so either way
        // leads back here.
        LegalReader(LegalDoc.PRIVACY) { showPrivacy = false }
        return
    }

    // Padding comes after verticalScroll, so the 24/28 dp margins scroll with the content instead
    // of staying fixed around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // SOS in cima, prima del consenso.
        if (onSos != null) {
            // Only callers that pass onSos get this button. It uses FixedColors rather than the
            // theme, so it stays red in every color scheme.
            Button(
                onClick = onSos,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = FixedColors.sosRed,
                    contentColor = FixedColors.onPinned,
                ),
            ) {
                // The minimum height is 64 dp rather than a fixed height, so this 20 sp text can
                // wrap onto more lines and the button grows to fit.
                Text(
                    text = stringResource(R.string.protection_sos),
                    fontSize = 20.sp,
                    lineHeight = 26.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
        }

        Text(
            text = stringResource(R.string.health_consent_title),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
        )

        // The list order is the reading order on screen. Each string becomes its own Text, spaced
        // 14 dp apart by the column.
        listOf(
            R.string.health_consent_stored,
            R.string.health_consent_ai,
            R.string.health_consent_family,
            R.string.health_consent_no_effect,
            R.string.health_consent_change,
        ).forEach { res ->
            Text(
                text = stringResource(res),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 20.sp,
                lineHeight = 28.sp,
            )
        }

        // "Privacy completa": apre il testo legale, non testo duplicato
        // inline.
        TextButton(
            onClick = { showPrivacy = true },
            modifier = Modifier.heightIn(min = 48.dp),
        ) {
            Text(
                text = stringResource(R.string.health_consent_privacy_link),
                fontSize = 18.sp,
                textDecoration = TextDecoration.Underline,
            )
        }

        // The 4 dp spacer sits between two 14 dp column gaps, which gives 32 dp between the
        // privacy link and the YES button.
        Spacer(Modifier.height(4.dp))

        // The YES and NO buttons share default colors, width, minimum height and text style, so
        // neither answer stands out visually.
        Button(
            onClick = { onAnswered(HealthConsentPolicy.Answer.YES) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp),
        ) {
            Text(
                text = stringResource(R.string.health_consent_yes),
                fontSize = 20.sp,
                lineHeight = 26.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }

        // Simmetrico, stesso peso del «sì».
        Button(
            onClick = { onAnswered(HealthConsentPolicy.Answer.NO) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp),
        ) {
            // NO goes through the same onAnswered callback as YES, so the caller alone decides
            // what each answer triggers.
            Text(
                text = stringResource(R.string.health_consent_no),
                fontSize = 20.sp,
                lineHeight = 26.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }

        // Without canPostpone, neither the note nor the button appears. onPostpone defaults to a
        // no-op, so a caller that sets the flag but passes no callback gets a button that does
        // nothing.
        if (canPostpone) {
            Text(
                text = stringResource(R.string.health_consent_later_note),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 16.sp,
            )
            // The 48 dp minimum height matches the privacy link, so both text buttons have the
            // same touch target.
            TextButton(
                onClick = onPostpone,
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(
                    text = stringResource(R.string.health_consent_later),
                    fontSize = 18.sp,
                    textDecoration = TextDecoration.Underline,
                )
            }
        }
    }
}
