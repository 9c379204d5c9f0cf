package com.pritevo.app.companion

import com.pritevo.app.agenda.AgendaRepository
import kotlinx.serialization.Serializable

class CloudCompanionEngine(
    private val baseUrl: String,
    private val apiKey: String,
    private val model: String,
    private val fallback: CompanionEngine,
    private val agenda: AgendaRepository,
) : CompanionEngine {

    /**
     * Mutable per-instance state, so each engine keeps a single conversation mode. It starts
     * false, the same default ChatResponse.conversationMode takes when the backend omits that
     * field.
     */
    private var conversationMode: Boolean = false

    /** Turno del historial enviado al servidor. */
    @Serializable
    private data class WireTurn(val role: String, val content: String)

    /** Lo que el backend devuelve: respuesta visible, hablada y de panel, más
     *  acciones opcionales. Todo con defaults para tolerar campos ausentes. */
    @Serializable
    private data class ChatResponse(
        val reply: String = "",
        val spokenResponse: String = "",
        val displayResponse: String = "",
        val agenda: AgendaAction? = null,
        val call: CallAction? = null,
        /** Número a marcar en una emergencia. */
        val emergencyDial: String? = null,
        val alarm: AlarmAction? = null,
        val reminder: ReminderAction? = null,
        val dayCheckShift: DayCheckShiftWire? = null,
        /** Regla de la casa a aprender. */
        val houseRule: HouseRuleWire? = null,
        /** Reglas de la casa; null si el backend no las manda. */
        val houseRules: List<String>? = null,
        val rememberPerson: RememberPersonWire? = null,
        val grocery: GroceryAction? = null,
        /** Id del recuerdo pendiente de completar. */
        val pendingMemoryId: String? = null,
        /** Link a abrir. */
        val url: String? = null,
        /** Mensaje corto para un familiar. */
        val familyMessage: String? = null,
        /** Pausa de conversación: ISO hasta cuándo no molestar. */
        val quietUntilIso: String? = null,
        /** Motivo breve de la pausa. */
        val quietReason: String? = null,
        val quietRequest: String? = null,
        /** Descanso sugerido (ISO). */
        val restProposalUntilIso: String? = null,
        val restRequest: String? = null,
        /** Descanso aceptado (ISO). */
        val restUntilIso: String? = null,
        val conversationMode: Boolean = false,
        val checkAnswered: Boolean? = null,
        val askAgainAt: String? = null,
        val hostDistressed: Boolean = false,
        val distressKind: String? = null,
        val crisisStep: String? = null,
        val crisisQuestion: String? = null,
        val followUp: FollowUpAction? = null,
        val medicationTaken: MedicationTakenAction? = null,
        val wellbeingConcern: WellbeingConcernAction? = null,
        val sleepQuality: String? = null,
        /** Mensaje por voz a un familiar: etiqueta del contacto y situación
         *  que reporta. */
        val voiceMessageFrom: String? = null,
        val voiceSituation: String? = null,
        /** Aviso a la familia: etiqueta del contacto. */
        val familyAlert: String? = null,

        val grocery_pending_confirmation: GroceryPendingConfirmationWire? = null,
        val grocery_confirm_items: List<GroceryItemWire> = emptyList(),
        val agenda_confirm_item: AgendaConfirmItemWire? = null,
    )
}
