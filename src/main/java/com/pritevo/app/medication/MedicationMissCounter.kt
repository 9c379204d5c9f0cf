/*
 * Keeps a per-medication miss count in private SharedPreferences under misses_ plus the id.
 * recordMissOnce raises it at most once per trigger id. It remembers claimed triggers in one
 * comma-separated string, which claim trims to the newest MAX_CLAIMS entries. recordTaken deletes
 * the count, so later reads fall back to zero.
 */
package com.pritevo.app.medication

import android.content.Context
import android.content.SharedPreferences

/**
 * 用药的累计漏服计数，存于普通 SharedPreferences。
 * 服药后由 [recordTaken] 清零。
 */
object MedicationMissCounter {

    private const val PREFS = "narea_medication_misses"
    // 已累加过计数的触发点，逗号分隔。
    private const val KEY_CLAIMS = "claimed_triggers"
    // 最多记这么多已累加过计数的触发点，超出时丢弃最老的。
    const val MAX_CLAIMS = 64

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun key(medicationId: String) = "misses_$medicationId"

    fun consecutiveMisses(context: Context, medicationId: String): Int =
        prefs(context).getInt(key(medicationId), 0)

    fun recordMiss(context: Context, medicationId: String) {
        // This reads the count and then writes it back with apply(). The write is asynchronous,
        // and no trigger check is made.
        val next = consecutiveMisses(context, medicationId) + 1
        prefs(context).edit().putInt(key(medicationId), next).apply()
    }

    /**
     * 去重累加：每个触发点只累加一次。
     *
     * 在锁内读取已认领列表，认领成功时将新列表与累加后的计数一并用 commit() 同步落盘。
     * 返回本次是否累加。
     */
    fun recordMissOnce(context: Context, medicationId: String, triggerId: String): Boolean {
        synchronized(this) {
            val prefs = prefs(context)
            // A missing key yields an empty list, and blank pieces from empty or trailing commas
            // are dropped.
            val claims = prefs.getString(KEY_CLAIMS, null)?.split(',')?.filter { it.isNotEmpty() } ?: emptyList()
            val (claimed, updated) = claim(claims, triggerId)
            if (!claimed) return false
            // Both values go into one editor. commit() writes them synchronously while the lock is
            // held, so a repeat call with the same trigger sees the claim.
            prefs.edit()
                .putString(KEY_CLAIMS, updated.joinToString(","))
                .putInt(key(medicationId), consecutiveMisses(context, medicationId) + 1)
                .commit()
            return true
        }
    }

    /**
     * 认领逻辑：触发点已在表中即不重复认领，否则入表并只留最近 MAX_CLAIMS 条。
     * 返回（本次是否新认领、入账后的表）。
     */
    fun claim(existing: List<String>, triggerId: String): Pair<Boolean, List<String>> =
        if (existing.contains(triggerId)) false to existing
        else true to (existing + triggerId).takeLast(MAX_CLAIMS)

    fun recordTaken(context: Context, medicationId: String) {
        // Calling remove() clears the miss count.
        prefs(context).edit().remove(key(medicationId)).apply()
    }

}
