package com.pritevo.app.companion

import com.pritevo.app.memory.MemoryContext
import com.pritevo.app.proactive.CrisisMode
import kotlinx.serialization.Serializable

/**
 * Implements CompanionEngine against the cloud. ChatBody is encoded with kotlinx.serialization,
 * which uses each property name as the wire key, so renaming a field such as force_add or
 * pendingRestUntilIso changes the request the cloud receives.
 */
class CloudCompanionEngine : CompanionEngine {

    /**
     * Held per engine instance and starts false, so a new engine begins outside conversation mode
     * until it is set.
     */
    private var conversationMode: Boolean = false

    /**
     * Cuerpo serializable de la peticion de chat que se manda al cloud.
     */
    @Serializable
    private data class ChatBody(
        val name: String?,
        val messages: List<WireMsg>,
        /**
         * Identificador del dueño de los datos.
         */
        val userId: String?,
        /**
         * Id del hogar compartido.
         */
        val householdId: String?,
        /**
         * Modo conversacion.
         */
        val conversationMode: Boolean,
        /**
         * Idioma de sesion. Null = sin idioma.
         */
        val language: String?,
        /**
         * Pais de sesion. Null = sin pais.
         */
        val country: String?,
        /**
         * Contexto de memoria. Null si no hay.
         */
        val memoryContext: MemoryContext?,
        /**
         * Proximos eventos de la agenda.
         */
        val agendaUpcoming: List<AgendaEventWire>,
        /**
         * Medicinas.
         */
        val medications: List<MedicationWire>,
        /**
         * Productos de la lista de compras. Null si no hay.
         */
        val groceryCurrent: List<GroceryItemNowWire>?,
        /**
         * Flag para forzar el agregado de [force_add_item].
         */
        val force_add: Boolean,
        val force_add_item: String?,
        /**
         * Pide al cloud responder un solo turno.
         */
        val single_turn_check: Boolean,
        /**
         * Pide al cloud un seguimiento proactivo.
         */
        val proactive_follow_up: Boolean,
        val companionName: String?,
        /**
         * Datos de modo crisis. Null cuando no aplica.
         */
        val crisis: CrisisMode.RequestPayload?,
        /**
         * Capacidades del cliente.
         */
        val clientCapabilities: List<String>,
        /**
         * Fecha-hora ISO del descanso pendiente. Null = sin descanso pendiente.
         */
        val pendingRestUntilIso: String?,
    )

}
