/*
 * Persists OutcomeStore state as one string under the key "state" in a private SharedPreferences
 * file. read returns null until the first write.
 */
package com.pritevo.app.proactive

import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences-gebaseerde adapter voor [OutcomeStore]. */
internal class PrefsOutcomeStore(context: Context) : OutcomeStore {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("narea_question_outcomes", Context.MODE_PRIVATE)
    override fun read(): String? = prefs.getString("state", null)
    /**
     * apply() updates the in-memory value at once and writes to disk asynchronously.
     */
    override fun write(value: String) { prefs.edit().putString("state", value).apply() }
}
