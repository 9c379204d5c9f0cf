package com.pritevo.app.companion

import android.content.Context
import com.pritevo.app.debuglog.DecisionLog
import kotlinx.serialization.Serializable
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

class CloudCompanionEngine(
    private val zone: ZoneId,
    private val context: Context? = null,
) : CompanionEngine {
    private companion object

    // Drops items without a label; a blank product name falls back to the label,
    // a non-positive quantity to 1 and a blank unit to null.
    private fun List<GroceryItemWire>.toStructured(): List<StructuredGroceryItem> =
        filter { it.itemLabel.isNotBlank() }.map {
            StructuredGroceryItem(
                itemLabel = it.itemLabel.trim(),
                productName = it.productName.ifBlank { it.itemLabel }.trim(),
                quantity = if (it.quantity > 0) it.quantity else 1.0,
                unit = it.unit?.ifBlank { null },
            )
        }

    // Accepts an ISO timestamp with offset, or a local one read in the engine's zone.
    private fun parseEpoch(iso: String): Long? =
        if (iso.isBlank()) null else runCatching {
            OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        }.recoverCatching {
            LocalDateTime.parse(iso).atZone(zone).toInstant().toEpochMilli()
        }.getOrNull()

    /**
     * The current time in the engine's zone is passed as the reference, and the result is
     * converted back in that same zone.
     */
    private fun parseAlarmTime(raw: String): Long? =
        AlarmTimeParser.parse(raw, LocalDateTime.now(zone))?.atZone(zone)?.toInstant()?.toEpochMilli()

    private fun logDecision(message: String) {
        // Without a context, nothing is recorded.
        context?.let { DecisionLog.record(it, message) }
    }

    /**
     * The defaults let fields missing from the decoded input fall back, with action defaulting to
     * "none".
     */
    @Serializable
    private data class AgendaAction(
        val action: String = "none",
        val title: String = "",
        val whenIso: String = "",
        val endIso: String = "",
        val departureIso: String = "",
        val removeQuery: String = "",
    )
}
