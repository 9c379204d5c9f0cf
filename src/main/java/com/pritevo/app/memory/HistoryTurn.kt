package com.pritevo.app.memory

/** Eén beurt uit de gespreksgeschiedenis. */
data class HistoryTurn(val fromUser: Boolean, val text: String)
