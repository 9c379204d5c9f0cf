package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.medication.Medication
import java.util.UUID

/**
 * Maakt uit een [Medication] een ready-to-deliver [TriggerCandidate].
 */
object MedicationTriggerSource {

    /** Plek in de vraag-template voor de medicatienaam. */
    private const val NAME_SLOT = "%1\$s"

    /**
     * Maak een kandidaat voor één dosis op [scheduledAt] (epoch ms).
     *
     * @param med de medicatie
     * @param scheduledAt epoch milliseconds wanneer de trigger moet afgaan
     */
    fun candidateFor(
        med: Medication,
        scheduledAt: Long,
        lang: String = HostLanguage.current,
        questionTemplate: String = defaultQuestionTemplate(lang),
    ): TriggerCandidate {
        val body = spokenBody(med.name, med.dosage, med.instructions)
        // Title and spoken question are left empty above because withTexts fills them, and it also
        // rebuilds the visual text and the options.
        return withTexts(
            TriggerCandidate(
                id = UUID.randomUUID().toString(),
                category = ConsentScope.MEDICATION,
                sourceType = TriggerSourceType.MEDICATION,
                sourceReferenceId = med.id.toString(),
                title = "",
                spokenMessage = "",
                visualMessage = body,
                scheduledAt = scheduledAt,
                priority = Priority.P3,
                requiresExactTiming = true,
                status = TriggerStatus.PENDING,
                createdAt = System.currentTimeMillis(),
            ),
            med,
            lang,
            questionTemplate,
        )
    }
    /**
     * (Her)genereer de teksten van een bestaande [candidate] vanuit
     * [med]. Behoudt id/scope/planning/status, maar zet `title`, `visualMessage`,
     * `spokenMessage` en `interactionOptions` opnieuw in [lang].
     */
    fun withTexts(
        candidate: TriggerCandidate,
        med: Medication,
        lang: String = HostLanguage.current,
        questionTemplate: String = defaultQuestionTemplate(lang),
    ): TriggerCandidate = candidate.copy(
        title = HostLanguage.pick("Tijd voor je medicijn", "Time for your medicine", lang),
        spokenMessage = spokenQuestion(questionTemplate, med.name, med.dosage, med.instructions),
        visualMessage = spokenBody(med.name, med.dosage, med.instructions),
        interactionOptions = listOf(
            InteractionOption("taken",
                HostLanguage.pick("Ik heb ze ingenomen", "I've taken them", lang),
                action = "medication.confirm_taken"),
            InteractionOption("snooze",
                HostLanguage.pick("Over 10 minuten", "In 10 minutes", lang),
                action = "trigger.snooze", parameters = mapOf("minutes" to "10")),
            InteractionOption("help",
                HostLanguage.pick("Ik heb hulp nodig", "I need help", lang),
                action = "medication.request_help"),
        ),
    )

    // Template met één %1$s slot voor de medicatienaam.
    fun defaultQuestionTemplate(lang: String = HostLanguage.current): String =
        HostLanguage.pick(
            nl = "Heb je je %1\$s al ingenomen?",
            en = "Have you taken your %1\$s yet?",
            code = lang,
        )

    /** Render de vraag-tekst: naam in de template, daarna de dosis met
     *  eenheid (als die er is) en de instructies als losse zinnen. */
    fun spokenQuestion(template: String, name: String, dosage: String, instructions: String): String {
        // This is a literal replace, not String.format. Every "%1$s" gets the trimmed name, and a
        // template without the slot shows no name.
        val base = template.replace(NAME_SLOT, name.trim()).trim()
        // A number-only dosage such as "2" is left out of the question but still appears in the
        // body.
        val doseBit = doseWithUnit(dosage)
        val sb = StringBuilder(base)
        if (doseBit != null) {
            // The dose follows the question mark, e.g. "Have you taken your aspirin yet? 1
            // tablet."
            sb.append(" ").append(doseBit).append(".")
        }
        if (instructions.isNotBlank()) {
            val trimmed = instructions.trim()
            // The instructions are non-blank here, so capped is never empty and last() cannot
            // throw. Only the first character is uppercased.
            val capped = trimmed.replaceFirstChar { it.uppercase() }
            sb.append(" ").append(if (capped.last() in ".!?") capped else "$capped.")
        }
        return sb.toString()
    }

    /**
     * Naam hoofdletteren + dosis-zin, gevolgd door de instructies.
     * Voorbeelden: "Amlodipine." / "Tamoxifen, 1 tablet." /
     * "Tamoxifen, 1 tablet. Met water innemen."
     */
    internal fun spokenBody(name: String, dosage: String, instructions: String): String {
        val headline = name.trim().replaceFirstChar { it.uppercase() }
        val sb = StringBuilder(headline)
        if (dosage.isNotBlank()) sb.append(", ${dosage.trim()}")
        // A dosage already ending in "." gets no second period.
        if (!sb.endsWith(".")) sb.append(".")
        // De instructies worden als aparte zin toegevoegd.
        if (instructions.isNotBlank()) {
            val trimmed = instructions.trim()
            val capped = trimmed.replaceFirstChar { it.uppercase() }
            sb.append(" ").append(if (capped.last() in ".!?") capped else "$capped.")
        }
        return sb.toString()
    }

    /** Dosis voor in de vraag. Geeft null als de dosis leeg is of geen
     *  letters bevat (alleen een getal); anders de dosis met een spatie
     *  tussen cijfer en aan elkaar geplakte eenheid ("1tablet" → "1 tablet"). */
    internal fun doseWithUnit(dosage: String): String? {
        // Trailing periods are stripped so the "." added in spokenQuestion is never doubled, e.g.
        // "1 tablet." stays "1 tablet.".
        val raw = dosage.trim().trimEnd('.').trim()
        if (raw.isEmpty()) return null
        if (raw.none { it.isLetter() }) return null
        // Only listed units are split, with the original case kept. "2Tabletten" becomes "2
        // Tabletten", but "500mg" stays unchanged.
        return GLUED_UNIT.replace(raw) {
            "${it.groupValues[1]} ${it.groupValues[2]}"
        }
    }

    /** Cijfer direct gevolgd door een eenheids-woord (NL + EN)
     *  zonder spatie ertussen. */
    private val GLUED_UNIT = Regex(
        """(\d)(pil|pillen|tablet|tabletten|capsule|capsules|druppel|druppels|zakje|zakjes|pill|pills|drop|drops)\b""",
        RegexOption.IGNORE_CASE,
    )
}
