/*
 * Holds the title and date-time that NaturalLanguageAgendaParser.parse returns.
 */
package com.pritevo.app.agenda

import java.time.LocalDateTime

/**
 * Title falls back to "Afspraak"; time defaults to 09:00 when only a date is found.
 */
data class ParsedAgenda(val title: String, val whenDateTime: LocalDateTime)
