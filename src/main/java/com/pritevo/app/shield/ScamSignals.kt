package com.pritevo.app.shield

import android.content.Context
import com.pritevo.app.R

/**
 * Stringresource met het vertaalde label van het [Channel].
 */
fun Channel.labelRes(): Int = when (this) {
    // The when has no else branch, so a new Channel value needs a case here and in canonicalLabel.
    Channel.SMS -> R.string.shield_channel_sms
    Channel.WHATSAPP -> R.string.shield_channel_whatsapp
    Channel.EMAIL -> R.string.shield_channel_email
    Channel.TELEGRAM -> R.string.shield_channel_telegram
    Channel.SNAPCHAT -> R.string.shield_channel_snapchat
    Channel.FACEBOOK -> R.string.shield_channel_facebook
    Channel.INSTAGRAM -> R.string.shield_channel_instagram
    Channel.TIKTOK -> R.string.shield_channel_tiktok
    Channel.X -> R.string.shield_channel_x
    Channel.OTHER -> R.string.shield_channel_other
}

/** Het vertaalde kanaallabel voor de huidige locale. */
fun Channel.label(context: Context): String = context.getString(labelRes())

/**
 * Vast, niet-vertaald label van het kanaal.
 */
fun Channel.canonicalLabel(): String = when (this) {
    // Hard-coded, so the same in every locale, unlike label().
    Channel.SMS -> "SMS"
    Channel.WHATSAPP -> "WhatsApp"
    Channel.EMAIL -> "E-mail"
    Channel.TELEGRAM -> "Telegram"
    Channel.SNAPCHAT -> "Snapchat"
    Channel.FACEBOOK -> "Facebook"
    Channel.INSTAGRAM -> "Instagram"
    Channel.TIKTOK -> "TikTok"
    Channel.X -> "X"
    Channel.OTHER -> "Overig"
}

/**
 * Bij een bekend contact vervallen de categorieën [ScamCategory.GRANDPARENT_EMERGENCY]
 * en [ScamCategory.AUTHORITY_IMPERSONATION]; andere categorieën blijven staan.
 */
fun categoryForKnownContact(category: ScamCategory?, fromKnownContact: Boolean): ScamCategory? =
    if (fromKnownContact && (category == ScamCategory.GRANDPARENT_EMERGENCY || category == ScamCategory.AUTHORITY_IMPERSONATION)) null else category

/**
 * Houdt een categorie alleen als de tekst haar ondersteunt; anders null.
 */
fun categoryBackedByText(category: ScamCategory?, signals: Set<ScamSignal>, moneyAskPresent: Boolean): ScamCategory? = when (category) {
    // Deze categorieën vereisen een geldvraag in het bericht.
    ScamCategory.GRANDPARENT_EMERGENCY,
    ScamCategory.ROMANCE_PIG_BUTCHERING -> category.takeIf { moneyAskPresent }
    // Kept only with UNVERIFIED_IDENTITY; a null category falls to else and stays null.
    ScamCategory.AUTHORITY_IMPERSONATION -> category.takeIf { ScamSignal.UNVERIFIED_IDENTITY in signals }
    else -> category
}

/**
 * Bij een bekend contact wordt de band [ScamBand.LOW], tenzij er zowel
 * [ScamSignal.FINANCIAL_REDIRECTION] als een geldvraag is.
 */
fun bandForKnownContact(band: ScamBand, signals: Set<ScamSignal>, fromKnownContact: Boolean, moneyAskPresent: Boolean): ScamBand =
    if (fromKnownContact && (ScamSignal.FINANCIAL_REDIRECTION !in signals || !moneyAskPresent)) ScamBand.LOW else band
