package com.pritevo.app.proactive

import android.content.Context
import android.media.AudioManager
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.ui.ChatVisibility

/**
 * Bepaalt of het toestel bezet is op het vuurmoment:
 *  - gesprek: AudioManager.mode = IN_CALL / IN_COMMUNICATION.
 *  - telefoon in gebruik: scherm aan en ontgrendeld, zonder zichtbare chat.
 */
object PhoneBusy {

    /** Reden om niet ongevraagd te spreken. */
    enum class Busy(val label: String) {
        IN_CALL("in gesprek"),
        IN_USE("telefoon in gebruik"),
    }

    /** Hertest-interval bij opnieuw vragen (3 min). */
    const val REASK_RECHECK_MS = 3 * 60 * 1000L

    /** Logregel als het scherm door Narea zelf gewekt is, anders null. */
    fun notInUseNote(wokenByNarea: Boolean): String? =
        if (wokenByNarea) "telefoon niet in gebruik: scherm door Narea gewekt" else null

    /**
     * NareaWokeScreen is only queried after a plain IN_USE; the second decision differs only in
     * the woken flag, so null there means the Narea-woken screen alone cleared it.
     */
    fun evaluate(context: Context, sourceType: TriggerSourceType, sourceReferenceId: String?): Evaluation {
        val inCall = isInCall(context)
        val idle = PhoneIdleState.isIdleOrLocked(context)
        val chat = ChatVisibility.isVisible
        val plain = decide(inCall, idle, chat, sourceType, sourceReferenceId)
        if (plain != Busy.IN_USE) return Evaluation(plain, null)
        val woke = NareaWokeScreen.isWoken(context)
        val busy = decide(inCall, idle, chat, sourceType, sourceReferenceId, woke)
        return Evaluation(
            busy = busy,
            note = if (busy == null) notInUseNote(woke) else null,
        )
    }

    /**
     * Pure, testbare beslissing (alles als parameter). Volgorde: eerst het
     * gesprek, dan de uitzonderingen, dan de gebruiks-check.
     */
    fun decide(
        inCall: Boolean,
        idleOrLocked: Boolean,
        chatVisible: Boolean,
        sourceType: TriggerSourceType,
        sourceReferenceId: String?,
        wokenByNarea: Boolean = false,
    ): Busy? {
        // A call beats every exemption, including host-set alarms and crisis follow-ups.
        if (inCall) return Busy.IN_CALL
        if (exemptFromInUse(sourceType, sourceReferenceId)) return null
        if (idleOrLocked || chatVisible) return null
        // Een scherm dat Narea zelf wekte telt niet als gebruik.
        if (wokenByNarea) return null
        return Busy.IN_USE
    }

    data class Evaluation(val busy: Busy?, val note: String?)

    /**
     * Evalueert, logt de eventuele notitie en registreert gebruik als
     * levensteken.
     */
    fun check(context: Context, sourceType: TriggerSourceType, sourceReferenceId: String?): Busy? {
        val evaluation = evaluate(context, sourceType, sourceReferenceId)
        /**
         * A logging failure is swallowed and never changes the returned result.
         */
        evaluation.note?.let { runCatching { DecisionLog.record(context, it) } }
        /**
         * IN_CALL and null record nothing.
         */
        if (countsAsSignOfLife(evaluation.busy)) SignOfLife.recordInUse(context)
        return evaluation.busy
    }

    /** Alleen IN_USE telt als levensteken. */
    fun countsAsSignOfLife(busy: Busy?): Boolean = busy == Busy.IN_USE

    /** Bronnen die niet op een vrije telefoon mogen wachten, of uitgezonderd zijn. */
    internal fun exemptFromInUse(
        sourceType: TriggerSourceType,
        sourceReferenceId: String?,
    ): Boolean =
        !DeferUntilFree.mayWaitForFreePhone(sourceType) ||
            QuietGuard.isHostSetAlarm(sourceType, sourceReferenceId) ||
            CrisisMode.isFollowUp(sourceType, sourceReferenceId)

    /**
     * MEDICATION vervalt nooit tijdens drukte; andere bronnen vervallen zodra
     * [expiresAt] is bereikt.
     */
    fun lapsesWhileBusy(
        sourceType: TriggerSourceType,
        now: Long,
        expiresAt: Long,
    ): Boolean = sourceType != TriggerSourceType.MEDICATION && now >= expiresAt

    fun isInCall(context: Context): Boolean {
        // Without an AudioManager the phone counts as not in a call.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        return isCallMode(am.mode)
    }

    /** Pure mode-keuze, JVM-testbaar. RING telt niet als gesprek. */
    internal fun isCallMode(mode: Int?): Boolean =
        mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION

}
