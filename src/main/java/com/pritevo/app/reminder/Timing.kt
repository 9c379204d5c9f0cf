package com.pritevo.app.reminder

/** Como disparar o lembrete: com quantos minutos de antecedência, e se é alarme tocando. */
data class Timing(val leadMinutes: Int, val isAlarm: Boolean)
