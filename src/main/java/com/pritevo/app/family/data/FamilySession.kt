/*
 * Holds the list of linked elderly households as one JSON array in private preferences, along with
 * the id of the active household. Every read re-parses that array, and every change rewrites all
 * of it. The per-field accessors all go through activeEntry, so they follow whichever household is
 * active. The same file also stores dismissed SOS ids and the per-household times when requests
 * were last seen.
 */
package com.pritevo.app.family.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object FamilySession {
    private const val PREFS = "narea_family"
    private const val KEY_LINKED = "linked_households"
    private const val KEY_ACTIVE = "active_household_id"

    /**
     * These limits are not enforced when adding entries; maxAllowed only reports them, based on
     * the active entry's role.
     */
    const val MAX_FAMILY_ELDERLY = 3
    const val MAX_CAREGIVER_ELDERLY = 25

    data class LinkedElderly(
        val householdId: String,
        val memberId: String,
        val name: String,
        val deviceToken: String,
        val role: String, // "child" | "caregiver"
    )

    /**
     * If any element is malformed or lacks a required field, the whole list is treated as empty
     * rather than partially loaded. A missing role falls back to child.
     */
    fun allLinked(context: Context): List<LinkedElderly> {
        val raw = prefs(context).getString(KEY_LINKED, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                LinkedElderly(
                    householdId = o.getString("householdId"),
                    memberId = o.getString("memberId"),
                    name = o.getString("name"),
                    deviceToken = o.getString("deviceToken"),
                    role = o.optString("role", "child"),
                )
            }
        }.getOrDefault(emptyList())
    }

    fun activeEntry(context: Context): LinkedElderly? {
        val activeId = prefs(context).getString(KEY_ACTIVE, null)
        val all = allLinked(context)
        // A stored active id that matches no entry yields null rather than falling back. The first
        // entry is used only when no active id was ever stored.
        return if (activeId != null) all.find { it.householdId == activeId } else all.firstOrNull()
    }

    /**
     * Returns false and changes nothing for a duplicate household id. The first entry added
     * becomes active automatically.
     */
    fun addElderly(context: Context, entry: LinkedElderly): Boolean {
        val all = allLinked(context).toMutableList()
        if (all.any { it.householdId == entry.householdId }) return false
        all.add(entry)
        saveAll(context, all)
        if (all.size == 1) prefs(context).edit().putString(KEY_ACTIVE, entry.householdId).apply()
        return true
    }

    fun removeElderly(context: Context, householdId: String) {
        val all = allLinked(context).filter { it.householdId != householdId }
        saveAll(context, all)
        val activeId = prefs(context).getString(KEY_ACTIVE, null)
        if (activeId == householdId) {
            // When the active household is removed, the first remaining one becomes active. If
            // none remain, null is written, which clears the key.
            prefs(context).edit().putString(KEY_ACTIVE, all.firstOrNull()?.householdId).apply()
        }
    }

    /**
     * The id is not checked against the list; an unknown id makes activeEntry return null.
     */
    fun setActive(context: Context, householdId: String) {
        prefs(context).edit().putString(KEY_ACTIVE, householdId).apply()
    }

    fun activeCount(context: Context): Int = allLinked(context).size

    fun maxAllowed(context: Context): Int {
        // With no active entry, the family limit of 3 applies.
        val role = activeEntry(context)?.role ?: "child"
        return if (role == "caregiver") MAX_CAREGIVER_ELDERLY else MAX_FAMILY_ELDERLY
    }

    private fun saveAll(context: Context, list: List<LinkedElderly>) {
        val arr = JSONArray()
        list.forEach { e ->
            arr.put(JSONObject().apply {
                put("householdId", e.householdId)
                put("memberId", e.memberId)
                put("name", e.name)
                put("deviceToken", e.deviceToken)
                put("role", e.role)
            })
        }
        prefs(context).edit().putString(KEY_LINKED, arr.toString()).apply()
    }

    // Accessors for the active entry
    fun isPaired(context: Context): Boolean = activeEntry(context) != null

    fun memberId(context: Context): String? = activeEntry(context)?.memberId
    fun householdId(context: Context): String? = activeEntry(context)?.householdId
    fun name(context: Context): String? = activeEntry(context)?.name
    fun deviceToken(context: Context): String? = activeEntry(context)?.deviceToken
    fun currentRole(context: Context): String = activeEntry(context)?.role ?: "child"
    fun isCaregiver(context: Context): Boolean = currentRole(context) == "caregiver"

    fun save(
        context: Context,
        memberId: String,
        householdId: String,
        name: String,
        deviceToken: String? = null,
        role: String = "child",
    ) {
        // A missing device token is stored as an empty string, so deviceToken() never returns null
        // for an existing entry.
        val entry = LinkedElderly(householdId, memberId, name, deviceToken.orEmpty(), role)
        // Any existing entry for the household is replaced, and the new one moves to the front and
        // becomes active. Unlike addElderly, this never rejects a duplicate.
        val all = allLinked(context).filterNot { it.householdId == householdId }.toMutableList()
        all.add(0, entry)
        saveAll(context, all)
        prefs(context).edit().putString(KEY_ACTIVE, householdId).apply()
    }

    fun clear(context: Context) {
        // Wipes the whole file, including dismissed SOS ids and the seen timestamps, not just the
        // linked list.
        prefs(context).edit().clear().apply()
    }

    fun dismissedSosIds(context: Context): Set<String> =
        prefs(context).getStringSet("dismissedSos", emptySet()) ?: emptySet()

    fun dismissSos(context: Context, requestId: String) {
        // The stored set is never modified in place; a new set is written, and it only grows.
        val updated = dismissedSosIds(context) + requestId
        prefs(context).edit().putStringSet("dismissedSos", updated).apply()
    }

    /** When the helper last reviewed requests for this elderly (null = never). */
    fun requestsSeenAt(context: Context, householdId: String): Long? {
        // -1 marks a value that was never stored, so any negative value reads as never.
        val v = prefs(context).getLong("requestsSeenAt_$householdId", -1L)
        return if (v >= 0) v else null
    }

    fun markRequestsSeen(context: Context, householdId: String, at: Long) {
        prefs(context).edit().putLong("requestsSeenAt_$householdId", at).apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
