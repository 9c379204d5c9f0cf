package com.pritevo.app.shield.rules

import kotlinx.serialization.Serializable

/**
 * One attack form of the rules file: every group in [all] needs a word, [any] (when not empty)
 * needs one word, [none] must stay absent. [category] names a ScamCategory.
 */
@Serializable
data class AttackForm(
    val id: String,
    val category: String,
    val all: List<List<String>> = emptyList(),
    val any: List<String> = emptyList(),
    val none: List<String> = emptyList(),
    val requireUnknownSender: Boolean = false,
    val requiresForeignLink: Boolean = false,
)
