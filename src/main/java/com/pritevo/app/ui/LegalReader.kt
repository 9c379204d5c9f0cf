/*
 * Shows the privacy or terms text under a header bar, which takes its title from the document's
 * titleRes and calls onClose to close.
 */
package com.pritevo.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritevo.app.R

/** The full text of [doc] on its own page; back closes it. */
@Composable
fun LegalReader(doc: LegalDoc, onClose: () -> Unit) {
    // Each document type maps to one text resource; the title comes separately from doc.titleRes.
    val text = when (doc) {
        LegalDoc.PRIVACY -> R.string.settings_legal_privacy_text
        LegalDoc.TERMS -> R.string.settings_legal_terms_text
    }
    Column(Modifier.fillMaxSize()) {
        SettingsHeaderBar(stringResource(doc.titleRes), onClose)
        // Padding comes after verticalScroll, so it sits inside the scrolling content and scrolls
        // with the text.
        Text(
            stringResource(text),
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
