package com.pritevo.app

import com.pritevo.app.agenda.NareaDatabase

/**
 * Drops NareaDatabase's shared instance, so the next get opens the file anew. Robolectric keeps
 * static fields between tests while each test gets fresh files: call it before and after a test
 * that opens the app's database.
 */
fun forgetNareaDatabase() {
    val field = NareaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as NareaDatabase?)?.close()
    field.set(null, null)
}
