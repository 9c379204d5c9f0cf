/*
 * Picks a bundled flag drawable for the language code and draws it as a 30 by 20 dp image with
 * rounded corners, using LocalePreferences.label as its accessibility description.
 */
package com.pritevo.app.locale

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.pritevo.app.R

/**
 * Renders the small flag icon for a language code from local drawables.
 * Unknown codes show the Dutch flag.
 */
@Composable
fun LanguageFlag(code: String) {
    // The named branches cover exactly the codes in LocalePreferences.SUPPORTED, and English uses
    // the GB drawable.
    val resource = when (code) {
        "nl" -> R.drawable.ic_flag_nl
        "en" -> R.drawable.ic_flag_gb
        "de" -> R.drawable.ic_flag_de
        "es" -> R.drawable.ic_flag_es
        else -> R.drawable.ic_flag_nl
    }
    // For an unsupported code like "fr", label returns the raw code, so the description reads "fr"
    // while the picture is the Dutch flag.
    Image(
        painter = painterResource(resource),
        contentDescription = LocalePreferences.label(code),
        modifier = Modifier
            .size(width = 30.dp, height = 20.dp)
            .clip(RoundedCornerShape(3.dp)),
    )
}
