package com.pritevo.app.proactive

import java.security.MessageDigest
import kotlin.text.Regex

// Vaste, voorgedefinieerde codes voor het verslag van vraaguitkomsten. Een samenvatting bestaat
// uitsluitend uit codes uit de vaste lijsten hieronder; er is geen veld met vrije tekst.
//
// Zuiver Kotlin, zonder Android-afhankelijkheden.
object QuestionOutcomeCodes {
    // Vaste koppeling van bron naar onderwerp-code. Bronnen zonder eigen onderwerp krijgen `overig`.
    val SOORT: Map<TriggerSourceType, String> = mapOf(
        TriggerSourceType.MORNING_WELLNESS_CHECKIN to "ochtendcheck",
        TriggerSourceType.MORNING_WAKE to "ochtendcheck",
        TriggerSourceType.MEAL_CHECK to "maaltijd",
        TriggerSourceType.MEAL_PREP to "maaltijd",
        TriggerSourceType.HYDRATION_CHECK to "drinken",
        TriggerSourceType.HYDRATION_PATTERN_CHECK to "drinken",
        TriggerSourceType.ACTIVITY_SUGGESTION to "activiteit",
        TriggerSourceType.HOMECOMING_CHECK to "sociaal",
        TriggerSourceType.APPOINTMENT to "afspraak",
        TriggerSourceType.SLEEP_CHECK to "slaap",
        TriggerSourceType.GOODNIGHT to "slaap",
        TriggerSourceType.MEDICATION to "medicatie",
        // Bronnen buiten de vaste onderwerpen vallen onder `overig`.
        TriggerSourceType.DAY_START to "overig",
        TriggerSourceType.FAMILY_MESSAGE to "overig",
        TriggerSourceType.COMMITMENT_FOLLOW_UP to "overig",
        TriggerSourceType.WELLBEING_CHECKIN to "overig",
        TriggerSourceType.JOURNAL_FOLLOWUP to "overig",
        TriggerSourceType.JOURNAL_PATTERN to "overig",
        TriggerSourceType.GENERIC_ALARM to "overig",
        TriggerSourceType.ADVICE to "overig",
        TriggerSourceType.COMFORT_OFFER to "overig",
        TriggerSourceType.SCAM_CALL_FOLLOWUP to "overig",
    )

    /**
     * getValue throws NoSuchElementException for a source missing from SOORT, so every new
     * TriggerSourceType needs an entry there.
     */
    fun soort(type: TriggerSourceType): String = SOORT.getValue(type)

    // Afwezigheid was de oorzaak als de trigger met afwezigheid onderdrukt werd, maar zonder
    // afwezigheid een bekende, andere status had gekregen.
    fun awayWasCause(withAway: TriggerStatus, withoutAway: TriggerStatus?): Boolean =
        withAway == TriggerStatus.SUPPRESSED && withoutAway != null && withoutAway != TriggerStatus.SUPPRESSED

    // Bronnen die nooit gemeld worden; elke bron die niet op deze lijst staat, wordt wel gemeld.
    private val NOT_REPORTED: Set<TriggerSourceType> = setOf(
        TriggerSourceType.MEDICATION,
        TriggerSourceType.MORNING_WAKE,
        TriggerSourceType.GENERIC_ALARM,
        TriggerSourceType.GOODNIGHT,
        TriggerSourceType.FAMILY_MESSAGE,
        TriggerSourceType.DAY_START,
    )

    // Of deze bron gerapporteerd wordt.
    fun isReported(type: TriggerSourceType): Boolean = type !in NOT_REPORTED

    // Samenvatting in de vorm `soort|uitkomst|reden`. Zonder opgegeven reden wordt dat `geen`.
    fun summary(type: TriggerSourceType, outcome: QuestionOutcome, reason: OutcomeReason = OutcomeReason.GEEN): String =
        "${soort(type)}|${outcome.code}|${reason.code}"

    // Reden waarom een vraag niet gesteld is:
    //  • alleen `SUPPRESSED` en `EXPIRED` krijgen een reden; andere statussen geven null;
    //  • bij rust: `huisregel` wanneer `byFloor` besliste, anders `rust`;
    //  • een onderdrukking door afwezigheid wordt `niet_thuis`;
    //  • een verlopen trigger wordt `venster_verlopen`;
    //  • in alle overige gevallen is er geen reden (null).
    fun reasonForNotAsked(
        status: TriggerStatus,
        quiet: Boolean,
        byFloor: Boolean,
        awayWasCause: Boolean,
    ): OutcomeReason? = when {
        // This guard must come first. Otherwise quiet or byFloor would give a reason to statuses
        // other than SUPPRESSED and EXPIRED.
        status != TriggerStatus.SUPPRESSED && status != TriggerStatus.EXPIRED -> null
        // Quiet time outranks the other reasons. An expired or away-suppressed trigger during
        // quiet time reports rust or huisregel, never niet_thuis or venster_verlopen.
        quiet -> if (byFloor) OutcomeReason.HUISREGEL else OutcomeReason.RUST
        // awayWasCause only counts for SUPPRESSED. An EXPIRED trigger with awayWasCause true still
        // falls through to venster_verlopen.
        status == TriggerStatus.SUPPRESSED && awayWasCause -> OutcomeReason.NIET_THUIS
        status == TriggerStatus.EXPIRED -> OutcomeReason.VENSTER_VERLOPEN
        else -> null
    }

    // Of de gebruiker via dit kanaal bereikt is.
    fun reached(channel: DeliveryChannel, popupShown: Boolean = false, spokenFallback: Boolean = false): Boolean =
        when (channel) {
            // Deze kanalen bereiken de gebruiker door de aflevering zelf.
            DeliveryChannel.IN_CHAT,
            DeliveryChannel.NOTIFICATION,
            DeliveryChannel.VOICE_REPEAT,
            -> true
            // Een stille kaart telt niet als bereikt.
            DeliveryChannel.SILENT_CARD -> false
            // Een overlay telt alleen als bereikt wanneer de pop-up getoond is of de gesproken
            // terugval is gebruikt.
            DeliveryChannel.OVERLAY -> popupShown || spokenFallback
        }

    // `item_key` = SHA-256(queue_key) als hex, afgekapt op 32 tekens.
    fun itemKey(queueKey: String): String {
        // A fixed UTF-8 encoding means the same queueKey always yields the same item_key, whatever
        // the platform default charset is.
        val digest = MessageDigest.getInstance("SHA-256").digest(queueKey.toByteArray(Charsets.UTF_8))
        // Each byte becomes two hex characters, so the 32-byte digest makes 64 characters. Taking
        // 32 keeps the first 16 bytes, which is 128 bits.
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    // Geldige vorm van een samenvatting: precies drie segmenten, elk uit een vaste lijst codes.
    val SUMMARY_PATTERN: Regex = Regex("^(ochtendcheck|maaltijd|drinken|activiteit|sociaal|afspraak|slaap|medicatie|overig)\\|(gesteld|beantwoord|weggedrukt|geen_antwoord|niet_verstaan|onderdrukt)\\|(rust|huisregel|niet_thuis|telefoon_bezet|venster_verlopen|geen)$")
}
