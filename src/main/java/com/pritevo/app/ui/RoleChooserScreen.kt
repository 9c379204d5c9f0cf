/*
 * A first-start screen with a title, a subtitle and three tappable cards, one for each Role.
 * Tapping a card passes that role to the caller's onChosen. The screen keeps no state of its own,
 * so what happens next is up to the caller. The card bodies come from MainLabels, and the title
 * and subtitle come from string resources.
 */
package com.pritevo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pritevo.app.R
import com.pritevo.app.role.Role
import com.pritevo.app.ui.theme.LocalNareaColors

/**
 * First start: who uses this phone. The parent card is filled (its texts are drawn on the fill
 * colour); family and caregiver are outlined. The choice goes to [onChosen].
 */
@Composable
fun RoleChooserScreen(onChosen: (Role) -> Unit) {
    // cards is just a short local name for MainLabels, and each card below calls one of its
    // role-card composables.
    val cards = MainLabels
    // verticalScroll comes before padding, so the 24 dp margin scrolls with the content. On a
    // short screen or with large fonts, the three cards can run past the screen height.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.main_role_chooser_title),
            color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            stringResource(R.string.main_role_chooser_subtitle),
            color = LocalNareaColors.current.textMuted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // If containerColor changes, check the texts that parentRoleCard draws, because they are
        // drawn for this primary fill.
        Card(
            onClick = { onChosen(Role.PARENT) },
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary),
        ) { cards.parentRoleCard() }
        // The family and caregiver cards differ only in the Role they pass and the label
        // composable they show.
        OutlinedCard(onClick = { onChosen(Role.FAMILY) }, modifier = Modifier.fillMaxWidth()) {
            cards.familyRoleCard()
        }
        OutlinedCard(onClick = { onChosen(Role.CAREGIVER) }, modifier = Modifier.fillMaxWidth()) {
            cards.caregiverRoleCard()
        }
    }
}
