package com.pritevo.app.data

import com.pritevo.app.proactive.TriggerSourceType

/**
 * Núcleo puro del consentimiento de salud, sin Android ni Room.
 */
object HealthConsentPolicy {

    /** Plazo tras la primera visión del banner en una instalación antigua antes del default NO. */
    const val GRACE_MS: Long = 7L * 24 * 60 * 60 * 1000L // 7 días

    /**
     * Versión de la redacción del texto informativo. Una respuesta YES dada
     * sobre otra versión vuelve a preguntarse.
     */
    const val VERSION: String = "2026-11-30"

    /** En [State], null = aún no respondió. */
    enum class Answer { YES, NO }

    data class State(
        val answer: Answer?,           // respuesta persistida (null si nunca)
        val answerVersion: String?,    // VERSION sobre la que se respondió
        val firstShownAt: Long?,       // cuándo se mostró el banner por primera vez
        val existingInstall: Boolean,  // ¿instalación antigua?
    )

    data class Decision(
        val healthAllowed: Boolean,    // ¿se permite contexto de salud?
        val showScreen: Boolean,       // ¿mostrar el banner informativo?
        val canPostpone: Boolean,      // ¿se puede 'decidir después' todavía?
        val defaultNoDue: Boolean,     // ¿pasó el plazo desde la primera visión → default NO ahora?
    )

    /**
     * Respuesta válida para [VERSION]: NO vale para cualquier versión;
     * YES caduca al cambiar el texto.
     */
    private fun answered(s: State): Answer? = when {
        /**
         * NO is checked before the version, so a NO given on any older text still holds and never
         * reopens the banner.
         */
        s.answer == Answer.NO -> Answer.NO
        /**
         * Only YES or null reach here. A YES stamped with another VERSION yields null, as does a
         * missing answer.
         */
        s.answerVersion == VERSION -> s.answer
        else -> null // respuesta YES sobre versión vieja del texto → volver a informar
    }

    /**
     * ¿Debe enviarse ahora la respuesta? Sí si hay respuesta y hogar actual, y
     * además hay un envío pendiente o se sincronizó con otro hogar.
     */
    fun mustSendAnswer(
        hasAnswer: Boolean,
        pendingSync: Boolean,
        syncedHouseholdId: String?,
        currentHouseholdId: String?,
    ): Boolean = hasAnswer &&
        currentHouseholdId != null &&
        (pendingSync || syncedHouseholdId != currentHouseholdId)

    /**
     * Decide qué mostrar y si el contexto de salud está permitido ahora. Sin I/O; `now` inyectado.
     *
     * YES → permitido, sin banner. NO → no permitido, sin banner.
     * Sin respuesta válida:
     *   - instalación nueva → banner, sin posponer, sin salud.
     *   - instalación antigua con [GRACE_MS] cumplido desde la primera visión → default NO.
     *   - resto de instalaciones antiguas → permitido, banner y se puede posponer.
     */
    fun decide(s: State, now: Long): Decision {
        // A YES from an older VERSION arrives here as null and goes through the unanswered rules
        // below.
        when (answered(s)) {
            Answer.YES ->
                return Decision(healthAllowed = true, showScreen = false, canPostpone = false, defaultNoDue = false)
            Answer.NO ->
                return Decision(healthAllowed = false, showScreen = false, canPostpone = false, defaultNoDue = false)
            null -> { /* sigue abajo */ }
        }
        // NO respondido
        if (!s.existingInstall) {
            // Instalación nueva: banner sin opción de posponer.
            return Decision(healthAllowed = false, showScreen = true, canPostpone = false, defaultNoDue = false)
        }
        val firstShownAt = s.firstShownAt
        // Plazo vencido desde la primera visión: default NO.
        if (firstShownAt != null && (now - firstShownAt) >= GRACE_MS) {
            // Only flags the default. decide() stores nothing, so this result repeats until
            // afterDefault's state is saved and passed in.
            return Decision(
                healthAllowed = false,
                showScreen = false,
                canPostpone = false,
                defaultNoDue = true,
            )
        }
        // Instalación antigua dentro del plazo (o aún sin visión).
        return Decision(
            healthAllowed = true,
            showScreen = true,
            canPostpone = true,
            defaultNoDue = false,
        )
    }

    /** Registra la primera visión del banner. Idempotente (solo la primera). */
    fun markShown(s: State, now: Long): State =
        if (s.firstShownAt == null) s.copy(firstShownAt = now) else s

    /** Aplica una respuesta explícita, sellada con la versión del texto vigente. */
    fun withAnswer(s: State, answer: Answer): State =
        s.copy(answer = answer, answerVersion = VERSION)

    /** Deja escrito el NO por defecto. */
    fun afterDefault(s: State): State = withAnswer(s, Answer.NO)

    /** true para los tipos de trigger que tocan contexto de salud. */
    fun isHealthTrigger(type: TriggerSourceType): Boolean = when (type) {
        // The when has no else, so a new TriggerSourceType will not compile until it is put in one
        // of the two groups.
        TriggerSourceType.MEDICATION,
        TriggerSourceType.WELLBEING_CHECKIN,
        TriggerSourceType.MORNING_WELLNESS_CHECKIN,
        TriggerSourceType.JOURNAL_FOLLOWUP,
        TriggerSourceType.JOURNAL_PATTERN,
        TriggerSourceType.SLEEP_CHECK,
        TriggerSourceType.ADVICE,
        -> true
        TriggerSourceType.APPOINTMENT,
        TriggerSourceType.DAY_START,
        TriggerSourceType.FAMILY_MESSAGE,
        TriggerSourceType.COMMITMENT_FOLLOW_UP,
        TriggerSourceType.MORNING_WAKE,
        TriggerSourceType.GENERIC_ALARM,
        TriggerSourceType.HYDRATION_CHECK,
        TriggerSourceType.MEAL_CHECK,
        TriggerSourceType.HYDRATION_PATTERN_CHECK,
        TriggerSourceType.ACTIVITY_SUGGESTION,
        TriggerSourceType.HOMECOMING_CHECK,
        TriggerSourceType.COMFORT_OFFER,
        TriggerSourceType.MEAL_PREP,
        TriggerSourceType.GOODNIGHT,
        TriggerSourceType.SCAM_CALL_FOLLOWUP,
        -> false
    }
}
