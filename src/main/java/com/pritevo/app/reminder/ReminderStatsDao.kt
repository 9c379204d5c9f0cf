package com.pritevo.app.reminder

import androidx.room.Dao
import androidx.room.Query

/**
 * Fontes cruas pra telemetria de lembretes: cada candidato da janela de período, com o
 * estado da ÚLTIMA interação dele (se houve).
 */
@Dao
interface ReminderStatsDao {
    /** Candidatos com `scheduledAt` em [fromMillis, untilMillis), já com estado + resposta
     *  da última interação. */
    @Query(
        """
        SELECT t.sourceType AS sourceType, t.scheduledAt AS scheduledAt, t.status AS status,
            (SELECT i.state FROM proactive_interaction i WHERE i.triggerId = t.id ORDER BY i.createdAt DESC LIMIT 1) AS lastState,
            (SELECT i.resolvedAction FROM proactive_interaction i WHERE i.triggerId = t.id ORDER BY i.createdAt DESC LIMIT 1) AS lastAction
        FROM trigger_candidate t WHERE t.scheduledAt >= :fromMillis AND t.scheduledAt < :untilMillis
        """,
    )
    /**
     * The window is half-open, so a candidate scheduled exactly at untilMillis is left out. A
     * candidate with no interaction still appears, with null lastState and lastAction.
     */
    suspend fun sources(fromMillis: Long, untilMillis: Long): List<ReminderStatSource>
}
