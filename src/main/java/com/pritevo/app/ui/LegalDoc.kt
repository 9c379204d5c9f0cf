/*
 * Names the legal documents, each tied to the string resource for its title.
 */
package com.pritevo.app.ui

import androidx.annotation.StringRes

import com.pritevo.app.R

enum class LegalDoc(@StringRes val titleRes: Int) {
    PRIVACY(R.string.settings_legal_privacy_title),
    TERMS(R.string.settings_legal_terms_title),
}
