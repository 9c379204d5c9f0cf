package com.pritevo.app.shield.pack

/**
 * One message as the pack engine sees it. [context] holds the context features that apply
 * (schema-2 `ctx.*` features).
 */
class ScamInput(
    val subject: String?,
    val text: String,
    val links: List<String>,
    val sourceApp: String,
    val sender: ScamSender?,
    val context: Set<String> = emptySet(),
)
