package com.pritevo.app.shield.pack

/**
 * Slot names are word characters only; `{a-b}` stays as literal text.
 */
val PLACEHOLDER = Regex("\\{(\\w+)\\}")

/**
 * Fill a placeholder template's `{name}` slots from [vars]; an absent slot becomes
 * the empty string.
 */
fun fillTemplate(template: String, vars: Map<String, String>): String =
    PLACEHOLDER.replace(template) { vars[it.groupValues[1]].orEmpty() }
