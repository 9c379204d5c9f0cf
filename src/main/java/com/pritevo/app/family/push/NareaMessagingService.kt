package com.pritevo.app.family.push

import androidx.core.app.NotificationCompat
import kotlin.text.toLongOrNull

/** Fallback wanneer een wellness-alert zonder `title`/`body` in de data binnenkomt. */
internal const val WELLNESS_ALERT_FALLBACK_TITLE = "Geen reactie"
internal const val WELLNESS_ALERT_FALLBACK_BODY = "Er is geen reactie van je naaste. Bel of ga even langs."

/**
 * Blank values count as missing. Without a requestId, every alert shares the key "wellness_alert".
 */
internal fun wellnessAlertPresentation(data: Map<String, String>): WellnessAlertPresentation {
    return WellnessAlertPresentation(
        title = data["title"].takeUnless { it.isNullOrBlank() } ?: WELLNESS_ALERT_FALLBACK_TITLE,
        body = data["body"].takeUnless { it.isNullOrBlank() } ?: WELLNESS_ALERT_FALLBACK_BODY,
        // Eén melding per aanvraag-id.
        key = data["requestId"].takeUnless { it.isNullOrBlank() } ?: "wellness_alert",
    )
}

/**
 * Tijdstempel van de gebeurtenis (epoch ms) uit het `at`-veld van de push, als dat geldig en groter
 * dan nul is. Anders null, zodat de melding-tijd dan bij het ontvangen blijft.
 */
internal fun eventTimeMillis(data: Map<String, String>): Long? =
    data["at"]?.toLongOrNull()?.takeIf { it > 0 }

/** Zet `setWhen`+`setShowWhen` alleen als er een geldig `at`-veld in de data zit. */
private fun NotificationCompat.Builder.withEventTime(data: Map<String, String>): NotificationCompat.Builder =
    eventTimeMillis(data)?.let { setWhen(it).setShowWhen(true) } ?: this

/**
 * Titel en tekst uit de data, met de fallbacks bij ontbrekende of lege waarden; de sleutel is
 * `kind:scopeId`.
 */
internal fun hostChangePresentation(data: Map<String, String>, fallbackTitle: String, fallbackBody: String): HostChangePresentation {
    // Only a missing kind becomes "host_change". An empty kind stays empty, and a missing scopeId
    // gives the key "host_change:".
    val kind = data["kind"] ?: "host_change"
    val scopeId = data["scopeId"].orEmpty()
    return HostChangePresentation(
        title = data["title"].takeUnless { it.isNullOrBlank() } ?: fallbackTitle,
        body = data["body"].takeUnless { it.isNullOrBlank() } ?: fallbackBody,
        key = "$kind:$scopeId",
    )
}

/** Scope-id en host-naam uit de data; ontbrekende of lege waarden worden null. */
internal fun pushHostRef(data: Map<String, String>): PushHostRef = PushHostRef(
    scopeId = data["scopeId"].takeUnless { it.isNullOrBlank() },
    hostName = data["hostName"].takeUnless { it.isNullOrBlank() },
)
