/*
 * One conversation line, flagged by speaker, as carried in CompanionTurn.turns.
 */
package com.pritevo.app.companion

data class CompanionMessage(
    val fromUser: Boolean,
    val text: String,
)
