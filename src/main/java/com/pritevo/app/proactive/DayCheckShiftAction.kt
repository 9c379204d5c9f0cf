package com.pritevo.app.proactive

import android.content.Context
import android.util.Log
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.NareaApi
import com.pritevo.app.profile.CachedProfileSection
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Voer een dagcheck-verschuiving uit: schrijft de nieuwe tijd als
 * dagritme-voorkeur (lokale cache + server) en plant vandaag direct
 * opnieuw.
 */
object DayCheckShiftAction {

    private const val TAG = "DayCheckShift"

    /** Het dagritme-profieldomein waar de check-tijden in staan. */
    const val DOMAIN = "daily_rhythm"

    /**
     * Verschuif [request.check] naar [request.time]: lees de huidige
     * dagritme-voorkeur, zet de nieuwe tijd, bewaar die lokaal én op
     * de server, en plan daarna vandaag opnieuw. Geeft false als de
     * aanvraag niet te herleiden is, anders true.
     */
    suspend fun apply(context: Context, request: DayCheckShift.Request?): Boolean {
        // A null request, unknown moment or bad time returns false before anything is read or
        // written.
        val (profileKey, newTime) = DayCheckShift.resolve(request) ?: return false
        val app = context.applicationContext
        val dao = NareaDatabase.get(app).cachedProfileSectionDao()
        // A failed read counts as no stored section, so the merge starts from an empty object.
        val existing = try {
            dao.get(DOMAIN)
        } catch (e: Throwable) {
            null
        }

        val mergedJson = merge(existing?.dataJson, profileKey, newTime)
        try {
            dao.upsert(CachedProfileSection(DOMAIN, mergedJson, existing?.updatedAt))
        } catch (e: Throwable) {
            Log.w(TAG, "dagritme niet lokaal opgeslagen: ${e.message}")
        }

        // Naar de server, alleen als er een huishouden is.
        try {
            // Without a household id the server step is skipped.
            HouseholdSession.householdId(app)?.let { householdId ->
                NareaApi(deviceTokenProvider = { HouseholdSession.deviceToken(app) })
                    .publishProfileSection(householdId, DOMAIN, asMap(mergedJson))
            }
        } catch (e: Throwable) {
            Log.w(TAG, "dagritme niet naar de server: ${e.message}")
        }

        // Plan vandaag direct opnieuw met de nieuwe tijd.
        try {
            DayPlanner(app).planToday(force = true)
        } catch (e: Throwable) {
            Log.w(TAG, "dag niet opnieuw gepland: ${e.message}")
        }
        Log.i(TAG, "dagcheck verschoven: $profileKey -> $newTime")
        // Store, publish and plan failures are only logged. True means the request resolved, not
        // that every step succeeded.
        return true
    }

    /** De dagritme-voorkeur-JSON met [key] op [value] gezet (rest ongemoeid). */
    internal fun merge(existingJson: String?, key: String, value: String): String {
        val base = try {
            // Empty, malformed or non-object JSON gives no base, so the result holds only the new
            // key.
            Json.parseToJsonElement(existingJson ?: "").jsonObject
        } catch (e: Throwable) {
            null
        }
        val next = buildMap {
            base?.let { putAll(it) }
            // Runs after putAll so the new time replaces any earlier value for the key.
            put(key, JsonPrimitive(value))
        }
        return JsonObject(next).toString()
    }

    /** Plat `{"sleutel": "tekst"}`-map voor de server; niet-primitieven als JSON-tekst. */
    internal fun asMap(json: String): Map<String, String> = try {
        Json.parseToJsonElement(json).jsonObject
            .mapValues { (_, el) -> runCatching { el.jsonPrimitive.content }.getOrDefault(el.toString()) }
    } catch (e: Throwable) {
        emptyMap()
    }
}
